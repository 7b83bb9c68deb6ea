/*
 * Static helpers shared across screens: unit conversion, a point-on-circle calculation, app icon
 * and installed-app lookups, opening the Play Store or usage-access settings, and a usage-access
 * prompt dialog. The three bundled fonts are loaded lazily into static fields shared by the apply
 * and get methods, so each asset is normally read once and reused. showUsageAccessDialog ties
 * several helpers together: it styles its texts with the cached fonts, and its OK button calls
 * openUsageAccessSettings.
 */
package com.renlazo.speedboosterplus.util;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.renlazo.speedboosterplus.MainActivity;
import com.renlazo.speedboosterplus.R;

import java.util.ArrayList;
import java.util.List;

public class AppUiHelper {

    /**
     * Null until first requested; each Typeface is created from its asset on first use and reused
     * afterwards.
     */
    private static Typeface boldFont,regularFont,lightFont;

    public static float dpToPx(Context context,float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // densityDpi / 160 gives the scale factor; at 480 dpi that is 3, so 20dp becomes 60px.
        return dp * (displayMetrics.densityDpi / 160f);
    }
    
    /**
     * scaledDensity includes the user's font size setting; a null sp fails on unboxing.
     */
    public static float spToPx(Context context,Float sp) {
        final float scale= context.getResources().getDisplayMetrics().scaledDensity;
        return sp * scale;
    }

    /**
     * Degrees are measured from the positive x axis, and screen y grows downward, so 90 degrees
     * lands below the centre. Example: r 10, degree 90 and centre (50,50) give (50,60), apart from
     * a tiny cosine rounding error.
     */
    public static PointF pointOnCircle(float r, double degree, PointF cent){
        float x = (float) (r * Math.cos(Math.toRadians(degree))) + cent.x;
        float y = (float) (r * Math.sin(Math.toRadians(degree))) + cent.y;
        return new PointF(x,y);
    }

    public static Drawable getAppIcon(Context context, String packageName) {
        Drawable icon ;
        PackageManager packageManager = context.getPackageManager();
        try {
            icon = packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            icon=context.getResources().getDrawable(R.drawable.icon_apk);
        }
        return icon;
    }

    public static void openUsageAccessSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // NEW_TASK lets this start from a non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(context, "Sorry !!! This feature is not available for your device.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public static void fillDisplayMetrics(Context context,DisplayMetrics displayMetrics){
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // Fills the caller's DisplayMetrics in place; nothing is returned.
        display.getMetrics(displayMetrics);
    }

    public static void applyBoldFont(Context context,TextView textView) {
        if (boldFont==null){
            boldFont = Typeface.createFromAsset(context.getAssets(), "quck_sand_bold.ttf");
        }
        textView.setTypeface(boldFont);
    }

    public static void applyRegularFont(Context context,TextView textView) {
        if (regularFont==null){
            regularFont = Typeface.createFromAsset(context.getAssets(), "quck_sand_regular.ttf");
        }
        textView.setTypeface(regularFont);
    }

    public static void applyLightFont(Context context,TextView textView) {
        if (lightFont==null){
            lightFont = Typeface.createFromAsset(context.getAssets(), "quck_sand_light.ttf");
        }
        textView.setTypeface(lightFont);
    }

    public static Typeface getBoldFont(Context context) {
        if (boldFont == null) {
            boldFont = Typeface.createFromAsset(context.getAssets(), "quck_sand_bold.ttf");
        }
        return boldFont;
    }

    public static Typeface getRegularFont(Context context) {
        if (regularFont == null) {
            regularFont = Typeface.createFromAsset(context.getAssets(), "quck_sand_regular.ttf");
        }
        return regularFont;
    }

    public static Typeface getLightFont(Context context) {
        if (lightFont == null) {
            lightFont = Typeface.createFromAsset(context.getAssets(), "quck_sand_light.ttf");
        }
        return lightFont;
    }

    public static void openPlayStore(Context context,boolean directApp) {
        String url;
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            if (directApp) {
                // The app id here is taken from MainActivity's Java package name.
                url = "market://details?id=" + MainActivity.class.getPackage().getName();
            } else {
                url = "market://search?q=pub:Sample+Studio";
            }
        } catch (Exception e) {
            if (directApp) {
                url = "https://play.google.com/store/apps/details?id=" + MainActivity.class.getPackage().getName();
            } else {
                url = "http://play.google.com/store/search?q=pub:Sample+Studio";
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a non-activity context start this, and NEW_DOCUMENT opens the store in its
        // own recents entry.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    public static ArrayList<JunkAppInfo> getInstalledApps(Context context,boolean includeAll) {
        ArrayList<JunkAppInfo> apps = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        // GET_META_DATA is requested, but only the label and package name are copied into each
        // entry.
        List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_META_DATA);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo packageInfo = packs.get(i);
            // When includeAll is true every package is listed. Otherwise packages with a null
            // versionName are skipped.
            if (includeAll || packageInfo.versionName!=null) {
                JunkAppInfo app = new JunkAppInfo();
                // The stored name is the application's label as loaded through the PackageManager,
                // not its package name.
                app.setAppName(packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
                app.setPackageName(packageInfo.packageName);
                apps.add(app);
            }
        }
        return apps;
    }

    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps=(AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts as granted; any other mode, or a missing AppOpsManager, returns
        // false.
        return  (appOps!=null&&appOps.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED);
    }

    public static void showUsageAccessDialog(final Context context) {
        // The full-screen translucent theme lets the dialog layout cover the whole screen.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.usage_access_permission_dialog);
        dialog.getWindow().getAttributes().windowAnimations = R.style.success_dialog;
        TextView headerText = (TextView) dialog.findViewById(R.id.textView1);
        TextView smallText = (TextView) dialog.findViewById(R.id.textView2);

        applyBoldFont(context,headerText);
        applyRegularFont(context,smallText);

        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Settings are opened before dismissing; the dialog closes whether or not the
                // settings screen exists.
                openUsageAccessSettings(context);
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


}
