/*
 * Sets the shadowed ActivityManager to the host machine's memory figures, then resolves the launch
 * intent from the package manager. It loads the named class as an Activity and drives it through
 * setup and three seconds of looper time. Finally it draws the window's decor view into a bitmap
 * and walks the same view tree to print it. The picture's size comes from the laid-out decor view,
 * and the @Config qualifiers fix the screen at 411 by 891 dp at xhdpi. Writing the picture needs
 * the target directory to exist under the working directory, or FileOutputStream throws.
 */
package com.renlazo.speedboosterplus;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (see README): launches the manifest's launcher activity as Android's launcher would,
 * writes a picture of the screen to target/start.png and prints the texts shown. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // This must happen before the activity is built, because any memory display reads the
        // figures while the activity starts.
        shadowOf((ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setMemoryInfo(hostMemory());
        // Returns null when the package has no launcher activity, and the next line would then
        // fail on getComponent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        ActivityController<?> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch);
        controller.setup();
        // Three seconds of looper time lets delayed posts and animations started during setup run
        // before the screen is captured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View root = controller.get().getWindow().getDecorView();
        // A zero width or height, for example if the view was never laid out, makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Shown by " + launch.getComponent().getClassName() + " (picture: target/start.png):");
        print(root);
    }

    /**
     * Robolectric reports no memory at all: this machine's own figures stand in for a device's.
     */
    private static ActivityManager.MemoryInfo hostMemory() throws Exception {
        // Fields missing from the file stay 0.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Each line has the form "MemTotal:   <number> kB". Only the two keys below are used, and
        // every other line is skipped. The file exists only on Linux hosts; elsewhere readAllLines
        // throws.
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            String[] parts = line.split("\\s+");
            if (parts[0].equals("MemTotal:")) {
                // The file reports kibibytes, so multiplying by 1024 gives bytes: a value of 1000
                // becomes 1,024,000.
                info.totalMem = Long.parseLong(parts[1]) * 1024;
            } else if (parts[0].equals("MemAvailable:")) {
                info.availMem = Long.parseLong(parts[1]) * 1024;
            }
        }
        return info;
    }

    /**
     * Walks the tree depth-first in pre-order and prints one indented line per visible text or
     * described image.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            // Returning here also skips every descendant, so a GONE or INVISIBLE container hides
            // its whole subtree from the output.
            return;
        }
        // Buttons extend TextView, so their labels are printed too. Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
