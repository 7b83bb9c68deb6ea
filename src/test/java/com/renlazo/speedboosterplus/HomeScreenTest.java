/*
 * Robolectric tests of the home screen: they feed the shadowed ActivityManager fixed memory
 * figures, start MainActivity, and check the RAM percentage text and the boost button. The boost
 * check expects the button to kill the background processes of another installed package and then
 * show a success dialog.
 */
package com.renlazo.speedboosterplus;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Shared by every test. startWithMemory writes memory figures into this manager's shadow, and
     * MainActivity reads them through the same manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

    /**
     * Memory must be set before setupActivity, because the activity reads it while it is created.
     * Idling the main looper for two seconds runs any work posted with a delay up to that long.
     */
    private MainActivity startWithMemory(long total, long available) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = total;
        info.availMem = available;
        shadowOf(activityManager).setMemoryInfo(info);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    @Test
    public void ramCircleShowsUsedPercentage() {
        // With 4000 bytes in total and 1000 available, 3000 are used, and 3000 / 4000 gives the
        // expected "75%".
        MainActivity activity = startWithMemory(4000, 1000);
        assertEquals("75%", ((TextView) activity.findViewById(R.id.homeScreenRamCircleView1)).getText().toString());
    }

    @Test
    public void boostKillsOtherPackagesAndShowsSuccessDialog() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // Installs a second package, so the boost has a package other than the app itself to act
        // on.
        shadowOf(context.getPackageManager()).installPackage(other);
        MainActivity activity = startWithMemory(4000, 1000);

        activity.findViewById(R.id.boostBtnHome).performClick();
        // The boost's delayed work and the dialog need up to three seconds of looper time before
        // the assertions can see them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The shadow records the last package name passed to killBackgroundProcesses.
        assertEquals("com.example.other", shadowOf(activityManager).getBackgroundPackage());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.boost_success),
                ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
    }
}
