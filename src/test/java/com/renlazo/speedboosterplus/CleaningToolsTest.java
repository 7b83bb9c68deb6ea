/*
 * Robolectric tests that drive MainActivity through its junk clean, deep clean, CPU cooler,
 * battery and antivirus screens and check what each shows and does. Setup fixes the memory
 * figures, points external storage at a temporary folder and starts the activity. Helpers install
 * fake apps, write junk of an exact size under Android/data, set cache sizes in StorageStats, send
 * battery broadcasts and grant or deny usage access. Work posted to the main looper runs only when
 * idle advances its clock. Scans either run on a real thread that tests wait for by polling, or
 * are caught in the held list so a test runs them by hand in a chosen order.
 */
package com.renlazo.speedboosterplus;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.renlazo.speedboosterplus.appusage.AppsUsageActivity;
import com.renlazo.speedboosterplus.junk.BatteryManagerFragment;
import com.renlazo.speedboosterplus.junk.HomeFragment;
import com.renlazo.speedboosterplus.util.JunkAppInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CleaningToolsTest {

    /**
     * 1,048,576 bytes; the tests expect 2 * MB to read as 2.0 MB on a row.
     */
    private static final long MB = 1024 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    private MainActivity activity;

    @Before
    public void setUp() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 4000;
        info.availMem = 1000;
        shadowOf(activityManager).setMemoryInfo(info);
        // Set before the activity starts, so the first screens already see the temporary storage
        // root.
        ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
        activity = Robolectric.setupActivity(MainActivity.class);
        // Lets the main looper run what the activity posted while starting.
        idle(1000);
    }

    private PackageInfo install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A non-localized label gives the package manager a name to show without any resources.
        info.applicationInfo.nonLocalizedLabel = label;
        // This is the same volume id that cacheBytes registers stats under, so a lookup by the
        // app's storageUuid finds them.
        info.applicationInfo.storageUuid = StorageManager.UUID_DEFAULT;
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable());
        return info;
    }

    private File junk(String packageName, String folder, long bytes) throws Exception {
        File dir = new File(tmp.getRoot(), "Android/data/" + packageName + "/" + folder);
        dir.mkdirs();
        RandomAccessFile file = new RandomAccessFile(new File(dir, "data"), "rw");
        // setLength makes the file exactly this many bytes without writing them. The folder, not
        // the file, is returned so a test can check that it is gone.
        file.setLength(bytes);
        file.close();
        return dir;
    }

    private void battery(int level, int scale, int temperature, int status) {
        // Sticky, so a receiver registered later still gets the last state; EXTRA_TEMPERATURE is
        // in tenths of a degree.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    private void idle(long millis) {
        // The main looper is paused, so posted work and delayed animation frames run only as this
        // moves its clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Taps the view, then waits until the view with the given id shows: the scans run on a real
     * background thread.
     */
    private View tapUntilShown(int tapId, int shownId) throws Exception {
        activity.findViewById(tapId).performClick();
        // Up to 600 rounds of 100 ms of looper time give a screen 60 seconds; the short real sleep
        // lets the background thread progress between rounds.
        for (int i = 0; i < 600; i++) {
            idle(100);
            View view = activity.findViewById(shownId);
            if (view != null && view.isShown()) {
                return view;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("not shown");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int image(ImageView view) {
        // Resource id the shown drawable was loaded from, so tests can compare icons by id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private boolean homeShown() {
        // True only when the fragment now in the container is the home screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment;
    }

    private ListView junkList() throws Exception {
        return (ListView) tapUntilShown(R.id.home_screen_junk_button_image, R.id.junk_file_application_list_view);
    }

    @Test
    public void junkScanListsCacheFoldersAndSelectionUpdatesTotal() throws Exception {
        install("com.example.mail", "Mail");
        install("com.example.maps", "Maps");
        junk("com.example.mail", "cache", 2 * MB);
        junk("com.example.maps", "cache", 3 * MB);

        ListView list = junkList();
        assertEquals(2, list.getAdapter().getCount());
        // Both rows start selected: 2 MB plus 3 MB gives 5 of 5.
        assertEquals("5 / 5 MB", text(R.id.textViewCacheSelected));
        View mailRow = list.getChildAt(0);
        assertEquals("Mail", ((TextView) mailRow.findViewById(R.id.junk_app_name)).getText().toString());
        assertEquals("2.0 MB", ((TextView) mailRow.findViewById(R.id.junk_app_size)).getText().toString());
        mailRow.findViewById(R.id.junk_app_check).performClick();
        // Unchecking Mail leaves only Maps' 3 MB selected.
        assertEquals("3 / 5 MB", text(R.id.textViewCacheSelected));
        View selectAll = activity.findViewById(R.id.app_list_sellect_all_check_icon);
        selectAll.performClick();
        // With one row checked, the first select-all tap clears every row and the second checks
        // them all again.
        assertEquals("0 / 5 MB", text(R.id.textViewCacheSelected));
        selectAll.performClick();
        assertEquals("5 / 5 MB", text(R.id.textViewCacheSelected));
    }

    @Test
    public void junkScanTakesOnlyCacheFoldersOfTheirOwnAppOverThreshold() throws Exception {
        install("com.example.app", "App");
        install("com.example.app.pro", "Pro");
        install("com.example.cachetool", "Tool");
        junk("com.example.app", "cache", 100000);
        // Each cache folder counts alone against the threshold: 100000 bytes is left out and
        // 100001 is taken, so App's size is 100001. The name image_Cache shows that a folder need
        // not be named exactly cache.
        junk("com.example.app", "image_Cache", 100001);
        junk("com.example.app.pro", "cache", 3 * MB);
        junk("com.example.cachetool", "files", 2 * MB);
        // A files folder and the folder of an uninstalled package are both skipped, and the
        // package whose name extends another's keeps its own row.
        junk("com.example.removed", "cache", 2 * MB);

        ListView list = junkList();
        assertEquals(2, list.getAdapter().getCount());
        JunkAppInfo app = (JunkAppInfo) list.getAdapter().getItem(0);
        JunkAppInfo pro = (JunkAppInfo) list.getAdapter().getItem(1);
        assertEquals("App", app.getAppName());
        assertEquals(100001, app.getSize());
        assertEquals("Pro", pro.getAppName());
        assertEquals(3 * MB, pro.getSize());
    }

    /** The screens' background work, held until a test runs it. */
    private final List<Runnable> held = new ArrayList<>();

    /**
     * Opens the screen, leaves it through the side menu's deep clean and comes back before its
     * first scan has run; then that scan ends, with the second one held, and the list shows.
     */
    private ListView reopenWhileScanning(int screen) {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // From here, every AsyncTask the screens start is appended to held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        activity.openScreen(screen);
        idle(1000);
        activity.openScreen(4);
        idle(1000);
        activity.onBackPressed();
        idle(1000);
        // Runs the screen's first scan on the test thread; idle then delivers its result to the
        // list.
        held.get(0).run();
        idle(1000);
        return (ListView) activity.findViewById(R.id.junk_file_application_list_view);
    }

    @Test
    public void junkListShownEarlyChangesOnlyOnTheUiThreadWhileTheNextScanRuns() throws Exception {
        install("com.example.mail", "Mail");
        install("com.example.maps", "Maps");
        junk("com.example.mail", "cache", 2 * MB);
        // Maps starts with only a 1-byte files folder, so the first scan lists just Mail.
        junk("com.example.maps", "files", 1);
        ListView list = reopenWhileScanning(0);
        junk("com.example.maps", "cache", 3 * MB);
        // Held entry 2 is the next scan. Running it on the test thread must not touch the shown
        // adapter, so the list's cached count still matches.
        held.get(2).run();
        assertEquals(list.getCount(), list.getAdapter().getCount());
        idle(1000);
        // Only after idle runs the posted result does Maps, with its new 3 MB cache, join the
        // list.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void deepCleanListShownEarlyChangesOnlyOnTheUiThreadWhileTheNextScanRuns() throws Exception {
        install("com.example.big", "Big");
        install("com.example.more", "More");
        cacheBytes("com.example.big", 3 * MB);
        ListView list = reopenWhileScanning(4);
        // More gets its cache only after the first scan, so it can appear only through the next
        // one.
        cacheBytes("com.example.more", 2 * MB);
        held.get(2).run();
        assertEquals(list.getCount(), list.getAdapter().getCount());
        idle(1000);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void scansQueuedBehindAnotherRunOnAfterTheirScreensAreLeft() throws Exception {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        activity.openScreen(0);
        idle(1000);
        activity.openScreen(4);
        idle(1000);
        activity.openScreen(0);
        idle(1000);
        activity.onBackPressed();
        idle(1000);
        activity.onBackPressed();
        idle(1000);
        // The deep clean and the second junk screen are gone before their scans start.
        for (Runnable scan : held) {
            scan.run();
        }
        idle(1000);
        // Running every held scan must throw nothing, and the junk screen left open shows an empty
        // total because no apps are installed.
        assertEquals("0 / 0 MB", text(R.id.textViewCacheSelected));
    }

    @Test
    public void junkCleanDeletesOffTheUiThreadAndTheScreenOpenedAgainListsNoCleanedFolder() throws Exception {
        install("com.example.mail", "Mail");
        File mailCache = junk("com.example.mail", "cache", 2 * MB);
        usageAccess(AppOpsManager.MODE_ALLOWED);
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        activity.openScreen(0);
        idle(1000);
        held.get(0).run();
        idle(1000);
        // A lone ACTION_UP at (10, 10) on the boost icon starts the clean; idle(5000) covers the
        // ring's five-second run.
        activity.findViewById(R.id.junk_file_boost_bg_icon).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(5000);
        // The folder survives the run because the deletion itself is held, which shows that it is
        // not done on the UI thread.
        assertTrue(mailCache.exists());
        held.get(1).run();
        assertFalse(mailCache.exists());

        activity.openScreen(4);
        idle(1000);
        activity.onBackPressed();
        idle(1000);
        // Held entry 3 is run as the rescan of the reopened junk screen; with the folder deleted,
        // it totals 0 / 0 MB.
        held.get(3).run();
        idle(1000);
        assertEquals("0 / 0 MB", text(R.id.textViewCacheSelected));
    }

    @Test
    public void junkCleanDeletesSelectedFoldersAndHomeButtonReturnsHome() throws Exception {
        install("com.example.mail", "Mail");
        install("com.example.maps", "Maps");
        File mailCache = junk("com.example.mail", "cache", 2 * MB);
        File mapsCache = junk("com.example.maps", "cache", 3 * MB);
        // Unchecks the second row, Maps, so only Mail's folder is selected.
        junkList().getChildAt(1).findViewById(R.id.junk_app_check).performClick();

        activity.findViewById(R.id.junk_file_boost_bg_icon).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(5000);
        // The deletion runs on a real background thread.
        for (int i = 0; i < 200 && mailCache.exists(); i++) {
            Thread.sleep(10);
        }
        // The polling above waits at most 200 times 10 ms, two seconds, for Mail's folder to go;
        // Maps' unselected folder must remain.
        assertFalse(mailCache.exists());
        assertTrue(mapsCache.exists());
        // The upper readout drops to 0 MB after the clean.
        assertEquals("0 MB", text(R.id.junkFileFragmentLoadingUpperView1));
        // Child 1 of the cleaning circle is its result block, added after the ring; the block's
        // child 1 is the home button below the text.
        ViewGroup result = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.junkFragmentCleaningCircleView)).getChildAt(1);
        assertTrue(result.isShown());
        result.getChildAt(1).performClick();
        idle(1000);
        assertTrue(homeShown());
    }

    /**
     * A device whose storage lies on its SD card: Robolectric itself lists one volume only.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class SdCardStorage extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // Two external files dirs make the app see a second volume; the second lies under the
            // test's storage root.
            return new File[]{new File("/storage/emulated/0"), new File(Environment.getExternalStorageDirectory(), "Android/data/app")};
        }
    }

    @Test
    @Config(shadows = SdCardStorage.class)
    public void sdCardHintOpensTreePickerAndWrongChoiceAsksAgain() throws Exception {
        // With a second volume, tapping junk clean shows a hint dialog.
        activity.findViewById(R.id.home_screen_junk_button_image).performClick();
        idle(1000);
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        hint.findViewById(R.id.select).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Only the low 16 bits are compared, since a fragment-started request may carry extra bits
        // above them.
        assertEquals(546, picker.requestCode & 0xffff);

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload")));
        idle(1000);
        assertEquals("Wrong selection..!", ShadowToast.getTextOfLatestToast());
        // The new hint is a fresh dialog, not the first one shown again.
        assertNotSame(hint, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private void usageAccess(int mode) {
        // Sets the app op that gates usage stats for this app's uid and package.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
                "android:get_usage_stats", Process.myUid(), context.getPackageName(), mode);
    }

    private void cacheBytes(String packageName, long bytes) {
        // StorageStats has no public constructor, so reflection builds one and sets its cache
        // size.
        StorageStats stats = ReflectionHelpers.callConstructor(StorageStats.class);
        ReflectionHelpers.setField(stats, "cacheBytes", bytes);
        // Registered under the default volume and this process's user, matching the storageUuid
        // that install gives each app.
        shadowOf(context.getSystemService(StorageStatsManager.class))
                .addStorageStats(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle(), stats);
    }

    @Test
    public void deepCleanFromSideMenuAsksForUsageAccessThenListsAppsOverAMillionCacheBytes() throws Exception {
        usageAccess(AppOpsManager.MODE_IGNORED);
        activity.openScreen(4);
        idle(1000);
        // Without usage access, opening the deep clean sends the user to the usage access
        // settings.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onBackPressed();

        usageAccess(AppOpsManager.MODE_ALLOWED);
        install("com.example.big", "Big");
        install("com.example.small", "Small");
        cacheBytes("com.example.big", 3 * MB);
        // Small has exactly 1000000 bytes and is left out, while Big's 3,145,728 are listed, so
        // the limit is strictly over a million.
        cacheBytes("com.example.small", 1000000);
        activity.findViewById(R.id.home_screen_left_menu_icon_layout).performClick();
        ListView list = (ListView) tapUntilShown(R.id.side_menu_deep_clean, R.id.junk_file_application_list_view);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Big", ((TextView) row.findViewById(R.id.junk_app_name)).getText().toString());
        // Listed rows start checked.
        assertTrue(((android.widget.CheckBox) row.findViewById(R.id.junk_app_check)).isChecked());
        assertEquals("3 MB", text(R.id.junkFileFragmentLoadingUpperView1));
    }

    @Test
    public void cpuCoolerShowsTemperatureUserAppsAndCoolsDown() throws Exception {
        // 405 tenths of a degree is shown as 40.5 °C below.
        battery(50, 100, 405, BatteryManager.BATTERY_STATUS_DISCHARGING);
        install("com.example.game", "Game");
        install("com.example.system", "System").applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        // The test expects only Game, the one without the system or stopped flag, to count as
        // running.
        install("com.example.stopped", "Stopped").applicationInfo.flags = ApplicationInfo.FLAG_STOPPED;

        tapUntilShown(R.id.home_screen_cpu_cooler_button_image, R.id.appListView);
        assertEquals("40.5 \u00B0C", text(R.id.textViewCpuTemp));
        assertEquals("1 Running Apps", text(R.id.cupCoolerRuningAppsTextView));
        activity.findViewById(R.id.cpuCoolDownBtn).performClick();
        // Six seconds of looper time lets the cool-down finish.
        idle(6000);
        assertEquals("Reached Best Condition", text(R.id.antiVirusUpperSubTextView));
        assertEquals("SAFE", text(R.id.antiVirusLTextView));
    }

    /**
     * On a device the sticky broadcast reaches the battery screen's receiver after its view is
     * built; Robolectric hands it over inside registerReceiver, so it is sent once the receiver is in.
     */
    private void openBattery(final int level, final int scale, final int temperature, final int status) throws Exception {
        // false: only this manager's own fragments are watched, not nested ones.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                if (f instanceof BatteryManagerFragment) {
                    battery(level, scale, temperature, status);
                }
            }
        }, false);
        tapUntilShown(R.id.home_screen_battery_saver_button_image, R.id.batteryManagerBatteryView);
    }

    @Test
    public void batteryShowsStateFollowsBroadcastsAndOptimizes() throws Exception {
        install("com.example.other", "Other");
        openBattery(3, 4, 312, BatteryManager.BATTERY_STATUS_CHARGING);
        // 3 of 4 reads 75%, and 312 tenths read 31.2 °C.
        assertEquals("75%", text(R.id.battery_saver_battery_percentage_text));
        assertEquals("31.2 \u00B0C", text(R.id.battery_saver_battery_temprature_text));
        assertEquals("Charging...", text(R.id.battery_saver_battery_remainig_time_text));
        assertTrue(activity.findViewById(R.id.chargingLayout).isShown());

        // A later broadcast reaches the registered receiver and updates the screen after the
        // looper runs.
        battery(1, 2, 300, BatteryManager.BATTERY_STATUS_DISCHARGING);
        idle(100);
        assertEquals("50%", text(R.id.battery_saver_battery_percentage_text));
        assertFalse(activity.findViewById(R.id.chargingLayout).isShown());

        ImageView menuIcon = (ImageView) activity.findViewById(R.id.battery_saver_menu_icon);
        menuIcon.performClick();
        assertTrue(activity.findViewById(R.id.side_menu).isShown());
        // The menu icon toggles the side menu and swaps between the minimize and options
        // drawables.
        assertEquals(R.drawable.menu_minimize_icon, image(menuIcon));
        menuIcon.performClick();
        assertEquals(R.drawable.menu_options_white, image(menuIcon));

        activity.findViewById(R.id.battery_saver_optimize_button).performClick();
        // The shadow records the last package passed to killBackgroundProcesses, so optimizing
        // killed the installed app's processes.
        assertEquals("com.example.other", shadowOf(activityManager).getBackgroundPackage());
        idle(6000);
        assertEquals("Optimized!!", text(R.id.battery_manager_extended_time_text_view));
        assertTrue(activity.findViewById(R.id.battery_saver_home_button_image).isShown());
    }

    @Test
    public void batteryScreenLetsGoOfItsReceiverWhenClosed() throws Exception {
        openBattery(1, 2, 300, BatteryManager.BATTERY_STATUS_DISCHARGING);
        activity.onBackPressed();
        idle(1000);
        // After back and idle, the application holds no receiver for ACTION_BATTERY_CHANGED, so
        // the fragment unregistered on its way out.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
    }

    @Test
    public void batteryAppUsageButtonAsksForUsageAccessThenOpensTheUsageList() throws Exception {
        openBattery(1, 2, 300, BatteryManager.BATTERY_STATUS_DISCHARGING);
        View usageButton = activity.findViewById(R.id.batteryAppUsageBtn);
        usageAccess(AppOpsManager.MODE_IGNORED);
        usageButton.performClick();
        // Without usage access, a dialog shows and no activity starts.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        usageAccess(AppOpsManager.MODE_ALLOWED);
        usageButton.performClick();
        assertEquals(AppsUsageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void antivirusStartsStopsFinishesAndDoneGoesBack() throws Exception {
        ImageView scan = (ImageView) tapUntilShown(R.id.home_screen_anti_virus_button_image, R.id.scanBtn);
        scan.performClick();
        assertEquals("Malware Scanning...", text(R.id.antiVirusUpperSubTextView));
        // The scan button's drawable tracks the state: stop while scanning, start after stopping,
        // and done when finished.
        assertEquals(R.drawable.btn_stop_antivirus, image(scan));
        scan.performClick();
        assertEquals("Start Scanning", text(R.id.antiVirusLTextView));
        assertEquals("", text(R.id.antiVirusUpperSubTextView));
        assertEquals(R.drawable.btn_start_antivirus, image(scan));

        scan.performClick();
        idle(6000);
        assertEquals("Reached Best Condition", text(R.id.antiVirusUpperSubTextView));
        assertEquals("SAFE", text(R.id.antiVirusLTextView));
        assertEquals(R.drawable.btn_done_antivirus, image(scan));
        // Tapping done returns to the home screen.
        scan.performClick();
        idle(1000);
        assertTrue(homeShown());
    }
}
