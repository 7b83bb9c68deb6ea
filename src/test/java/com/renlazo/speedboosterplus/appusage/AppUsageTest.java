/*
 * Robolectric tests of the app-usage screens and their helpers. setUp makes AsyncTask bodies run
 * at once on the calling thread, records today's midnight, and installs a fake "Maps" package
 * whose uid ties it to the fake network buckets. Each test then adds foreground and background
 * events to the shadow UsageStatsManager, or registers a proxy network-stats binder. After that it
 * opens AppsUsageActivity or AppUsageDetailActivity and reads the views. Further tests call
 * UsageStatsLoader, TimeRanges and UsageUtils directly to check session pairing, day boundaries
 * and formatting.
 */
package com.renlazo.speedboosterplus.appusage;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.util.AppUiHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUsageTest {

    private static final String MAPS = "com.example.maps";
    /**
     * setNetworkBuckets entries carrying this uid are attributed to MAPS, and any other uid counts
     * for no installed app here.
     */
    private static final int MAPS_UID = 10123;
    private static final int FOREGROUND = UsageEvents.Event.MOVE_TO_FOREGROUND;
    private static final int BACKGROUND = UsageEvents.Event.MOVE_TO_BACKGROUND;

    private final Application context = RuntimeEnvironment.getApplication();
    private final UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    /**
     * Start of today. The range test below shows forDay(0)[0] is 00:00:00.000.
     */
    private long today;

    @Before
    public void setUp() {
        // Running each command in place means an AsyncTask's background step has finished by the
        // time execute returns. Only the main looper's posted results still need an idle.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        today = TimeRanges.forDay(0)[0].getTimeInMillis();
        PackageInfo maps = new PackageInfo();
        maps.packageName = MAPS;
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = MAPS;
        maps.applicationInfo.uid = MAPS_UID;
        maps.applicationInfo.nonLocalizedLabel = "Maps";
        // Gives MAPS an installed label and uid, which the list and detail screens show as "Maps"
        // and use to match network buckets.
        shadowOf(context.getPackageManager()).installPackage(maps);
    }

    private void addEvent(String pkg, long time, int type) {
        // The shadow keeps each added event, and queryEvents returns it when its time falls inside
        // the queried range.
        shadowOf(usageStats).addEvent(pkg, time, type);
    }

    /** A session: the app moves to the foreground at from and to the background at to. */
    private void use(String pkg, long from, long to) {
        addEvent(pkg, from, FOREGROUND);
        addEvent(pkg, to, BACKGROUND);
    }

    /**
     * forDay(1)[0] is yesterday's midnight, so setting the hour and minute leaves seconds and
     * milliseconds at zero. For example, yesterday(9, 5) is 09:05:00.000 yesterday.
     */
    private long yesterday(int hour, int minute) {
        Calendar time = TimeRanges.forDay(1)[0];
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        return time.getTimeInMillis();
    }

    /** A fake of the system's network statistics: each network type's buckets as {uid, rx, tx}. */
    private void setNetworkBuckets(final long[][] wifi, final long[][] mobile) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Any openSession variant returns a session proxy backed by this same handler.
                // Calls made on the session therefore come back through invoke.
                if (method.getName().startsWith("openSession")) {
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{INetworkStatsSession.class}, this);
                }
                // Only the per-uid summary carries data. Every other call answers null.
                if (!method.getName().equals("getSummaryForAllUid")) {
                    return null;
                }
                // A Wi-Fi template gets the Wi-Fi buckets, and every other match rule gets the
                // mobile ones.
                long[][] buckets = ((NetworkTemplate) args[0]).getMatchRule() == NetworkTemplate.MATCH_WIFI ? wifi : mobile;
                NetworkStats stats = new NetworkStats(0, buckets.length);
                for (long[] bucket : buckets) {
                    // Arguments in order: interface, uid, set, tag, rx bytes, rx packets, tx
                    // bytes, tx packets, operations. Each bucket therefore counts one packet each
                    // way.
                    stats.insertEntry("iface", (int) bucket[0], 0, 0, bucket[1], 1, bucket[2], 1, 0);
                }
                return stats;
            }
        };
        // Registered under the network-stats service name, so the framework's NetworkStatsManager
        // binds to this proxy instead of a real service.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, (INetworkStatsService)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{INetworkStatsService.class}, handler));
    }

    private AppUsageDetailActivity openDetail(String pkg, int day) {
        // The detail screen reads the package and a day index, where 0 is today and 1 is
        // yesterday.
        Intent intent = new Intent(context, AppUsageDetailActivity.class).putExtra("package_name", pkg).putExtra("day", day);
        AppUsageDetailActivity activity = Robolectric.buildActivity(AppUsageDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTodaysAppsWithTotalsAndOpensDetail() {
        // A tenth of the time since midnight. Every event below then lies after midnight and
        // before the current time, inside today's range.
        long step = (System.currentTimeMillis() - today) / 10;
        use("com.example.mail", today, today + 1000);
        // Maps gets two sessions today, of step/2 and step, so its total is 1.5 × step. That total
        // is the duration expected in the first row.
        use(MAPS, today + step, today + step + step / 2);
        use(MAPS, today + 5 * step, today + 6 * step);
        AppsUsageActivity activity = Robolectric.setupActivity(AppsUsageActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.usage_list);
        shadowOf(list).populateItems();
        // Mail and Maps each appear once, despite Maps' two sessions.
        assertEquals(2, list.getCount());
        View first = list.getChildAt(0);
        assertEquals("Maps", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(UsageUtils.formatDuration(step / 2 + step), ((TextView) first.findViewById(android.R.id.text2)).getText().toString());

        // Tapping a row is expected to open the detail screen with the row's package and the
        // list's day, 0 for today.
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppUsageDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(MAPS, started.getStringExtra("package_name"));
        assertEquals(0, started.getIntExtra("day", -1));
    }

    @Test
    public void detailShowsAppSessionsTotalAndData() {
        // Yesterday's sessions last 5 minutes and 62 minutes, so the total is 67 minutes. That
        // gives the expected "1h 7m 0s, 2 times".
        use(MAPS, yesterday(9, 0), yesterday(9, 5));
        use(MAPS, yesterday(18, 0), yesterday(19, 2));
        // This foreground event falls today, outside day 1's range, so it adds neither a session
        // nor time to yesterday's figures.
        addEvent(MAPS, today + 60000, FOREGROUND);
        // Wi-Fi for Maps is 1000 + 536 = 1536 bytes, which is 1.5 KB; the bucket for MAPS_UID + 1
        // is not counted. Mobile is 1048576 × 2 = 2097152 bytes, which is 2.0 MB.
        setNetworkBuckets(new long[][]{{MAPS_UID, 1000, 536}, {MAPS_UID + 1, 5000, 5000}},
                new long[][]{{MAPS_UID, 1048576, 1048576}});
        // The permission is granted before the screen opens, and the test expects the mobile
        // figure to be filled in with it.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        AppUsageDetailActivity activity = openDetail(MAPS, 1);

        assertNotNull(((ImageView) activity.findViewById(R.id.icon)).getDrawable());
        assertEquals("Maps", text(activity, R.id.name));
        assertEquals(MAPS, text(activity, R.id.pkg_name));
        assertEquals("1h 7m 0s, 2 times", text(activity, R.id.time));
        RecyclerView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        // A row shows the start time, then the duration, then the end time.
        assertEquals("09:00:00  ------  5m 0s  ------  09:05:00",
                ((TextView) list.getChildAt(0).findViewById(R.id.eventTime)).getText().toString());
        assertEquals("Wi-Fi: 1.5 KB", text(activity, R.id.data));
        assertEquals("Mobile data: 2.0 MB", text(activity, R.id.dataMobile));
        // The progress bar is expected to hide once the figures are loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void openLaunchesTheAppAndIsHiddenWithoutLaunchIntentOrForItself() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(MAPS);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(MAPS, MAPS + ".Main"));
        // Lets the package manager resolve a launcher activity for MAPS, which the Open button
        // needs in order to start the app.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, info);
        AppUsageDetailActivity activity = openDetail(MAPS, 0);

        activity.findViewById(R.id.open).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(MAPS, MAPS + ".Main"), started.getComponent());

        // A package with no launcher entry and the app's own package both get no Open button.
        assertEquals(View.GONE, openDetail("com.example.service", 0).findViewById(R.id.open).getVisibility());
        assertEquals(View.GONE, openDetail(context.getPackageName(), 0).findViewById(R.id.open).getVisibility());
    }

    @Test
    public void iconAndMoreOpenAppInfoAndUpOrBackCloses() {
        AppUsageDetailActivity activity = openDetail(MAPS, 0);

        activity.findViewById(R.id.icon).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The app-details settings screen gets a "package:" URI naming the app.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + MAPS, started.getAction() + " " + started.getData());
        // clickMenuItem returns true only when the menu item is found and its click is handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.more));
        assertEquals("package:" + MAPS, shadowOf(activity).getNextStartedActivity().getDataString());

        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        AppUsageDetailActivity other = openDetail(MAPS, 0);
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void usageAccessDialogOpensSettingsOrCancels() {
        AppsUsageActivity activity = Robolectric.setupActivity(AppsUsageActivity.class);
        // The dialog is shown twice: Cancel must close it and start nothing, and OK must close it
        // and open the usage-access settings.
        AppUiHelper.showUsageAccessDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancle).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        AppUiHelper.showUsageAccessDialog(activity);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void sessionsPairEachAppsForegroundWithItsBackground() {
        // A background event with no open foreground session is ignored.
        addEvent(MAPS, yesterday(0, 30), BACKGROUND);
        addEvent(MAPS, yesterday(10, 0), FOREGROUND);
        // Mail's events fall between Maps' events. Sessions are paired per package, so they do not
        // end or split Maps' session.
        use("com.example.mail", yesterday(10, 1), yesterday(10, 3));
        // A second foreground while Maps is already in the foreground neither starts a new session
        // nor raises the count.
        addEvent(MAPS, yesterday(10, 2), FOREGROUND);
        addEvent(MAPS, yesterday(10, 4), UsageEvents.Event.USER_INTERACTION);
        addEvent(MAPS, yesterday(10, 5), BACKGROUND);
        // A background event after the session has closed is ignored.
        addEvent(MAPS, yesterday(10, 6), BACKGROUND);
        addEvent(MAPS, yesterday(23, 50), FOREGROUND);

        List<UsageEntry> maps = UsageStatsLoader.getInstance().load(context, MAPS, 1);
        assertEquals(2, maps.size());
        // The count is a running number: 1 for the first session and 2 for the second.
        assertSession(maps.get(0), yesterday(10, 0), yesterday(10, 5), 1);
        // Still in the foreground at midnight: the session ends with the day.
        assertSession(maps.get(1), yesterday(23, 50), today, 2);
        List<UsageEntry> mail = UsageStatsLoader.getInstance().load(context, "com.example.mail", 1);
        assertSession(mail.get(0), yesterday(10, 1), yesterday(10, 3), 1);
        // A package with no events gives an empty list, not null.
        assertTrue(UsageStatsLoader.getInstance().load(context, "com.example.other", 1).isEmpty());
    }

    private static void assertSession(UsageEntry entry, long start, long end, int count) {
        assertEquals(start, entry.start);
        assertEquals(end, entry.end);
        // Duration is always end minus start, for a session cut off at midnight too.
        assertEquals(end - start, entry.duration);
        assertEquals(count, entry.count);
    }

    @Test
    public void dayRangeRunsFromMidnightToMidnight() {
        Calendar start = TimeRanges.forDay(0)[0];
        // Each field is non-negative, so a sum of zero means the hour, minute, second and
        // millisecond are all zero.
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY) + start.get(Calendar.MINUTE) + start.get(Calendar.SECOND) + start.get(Calendar.MILLISECOND));
        long[] range = UsageUtils.toTimestamps(TimeRanges.forDay(0));
        long now = System.currentTimeMillis();
        // The range includes its start and excludes its end, and the current time must fall inside
        // today's range.
        assertTrue(range[0] <= now && now < range[1]);
        // Yesterday's end equals today's start, so consecutive days leave no gap and do not
        // overlap.
        assertEquals(range[0], UsageUtils.toTimestamps(TimeRanges.forDay(1))[1]);
    }

    @Test
    public void formatsDurationsAndBytes() {
        // Durations are cut down to whole seconds, so 999 ms gives "0s". 65000 ms gives 1 m 5 s,
        // and 3605000 ms is 3600000 + 5000, so a zero minute count is still printed.
        assertEquals("0s", UsageUtils.formatDuration(999));
        assertEquals("1m 5s", UsageUtils.formatDuration(65000));
        assertEquals("1h 0m 5s", UsageUtils.formatDuration(3605000));
        // Values below 1024 print in bytes with no decimals. 1024 is exactly 1.0 KB, and 3L << 30
        // is 3 × 1073741824, printed as 3.0 GB.
        assertEquals("1023 B", UsageUtils.formatBytes(1023));
        assertEquals("1.0 KB", UsageUtils.formatBytes(1024));
        assertEquals("3.0 GB", UsageUtils.formatBytes(3L << 30));
    }
}
