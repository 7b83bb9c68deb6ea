/*
 * Robolectric tests for the app manager screen's three pages: installed apps, backed-up APKs and
 * APK files found in storage. setUp makes AsyncTasks run at once while their results wait for the
 * main looper, so idle() is all a test needs to finish any load. setUp also registers fake
 * packages whose APKs hold a given number of zero bytes. open() reaches the screen through the
 * home screen's button, and the tests then press buttons found by their text, tick row check boxes
 * and answer dialogs after checking their message. Headers are checked as counts and byte sizes
 * built from those file sizes.
 */
package com.renlazo.speedboosterplus.filemanager.applications;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.renlazo.speedboosterplus.MainActivity;
import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.AppEntry;
import com.renlazo.speedboosterplus.filemanager.utils.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The application context, whose package manager and shared preferences the tests set up.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private File storage;
    private File apkA;
    private File apkB;
    private NewAppManagementScreenActivity activity;

    @Before
    public void setUp() throws IOException {
        // AsyncTasks run at once on the calling thread; their results wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        storage = temp.newFolder("storage");
        // External storage points at an empty temporary folder, so the APK search finds only the
        // files a test writes there.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Package names in the opposite order of the labels, ignoring case.
        apkA = install("com.example.a", "Browser", 300, 0);
        apkB = install("com.example.b", "apps", 100, 0);
        // The system app is left out of the user list. The count of 3 is the two apps above plus
        // this test's own package, and the size is 300 + 100 + 0 = 400 B.
        install("com.example.system", "aaa system", 50, ApplicationInfo.FLAG_SYSTEM);
        ApplicationInfo own = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        // The test app's own package gets a zero-byte APK, so it is listed without adding to the
        // total size.
        own.sourceDir = own.publicSourceDir = file(temp.getRoot(), "own.apk", 0).getAbsolutePath();
    }

    @After
    public void tearDown() {
        // Drops the executor override so it does not carry over into the next test.
        ShadowPausedAsyncTask.reset();
    }

    private File install(String packageName, String label, int size, int flags) throws IOException {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        File apk = file(temp.getRoot(), packageName + ".apk", size);
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(context.getPackageManager()).installPackage(info);
        return apk;
    }

    /**
     * Writes size zero bytes, creating any missing parent folders first.
     */
    private static File file(File dir, String name, int size) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    /** Opens the app manager from the home screen's button, as the user does. */
    private void open() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4000;
        // The activity manager is given a total memory of 4000 before MainActivity is set up.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        idle();
        home.findViewById(R.id.home_screen_app_manager_button_image).performClick();
        // The screen is built from the intent the button started, so it gets the same extras as in
        // the app.
        Intent started = shadowOf(home).getNextStartedActivity();
        activity = Robolectric.buildActivity(NewAppManagementScreenActivity.class, started).setup().get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    /**
     * row is a child index of the list view, so only rows that have been laid out can be ticked.
     */
    private void tick(int listId, int row) {
        ((CheckBox) list(listId).getChildAt(row).findViewById(R.id.checkBoxApps)).performClick();
    }

    /** Taps the button with the text on the page of the list. */
    private void click(int listId, String buttonText) {
        // The list's grandparent is the page that holds its buttons.
        tap((View) list(listId).getParent().getParent(), buttonText);
    }

    /** Taps the title bar's button with the text. */
    private void tapTitleBar(String buttonText) {
        // Child 0 of the container is the title bar.
        tap(((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0), buttonText);
    }

    private void tap(View root, String buttonText) {
        // The first touchable TextView with exactly this text is clicked; buttons are TextViews
        // too.
        for (View v : root.getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(buttonText)) {
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + buttonText);
    }

    private void popup(int itemId) {
        tapTitleBar("More");
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(itemId).performClick();
        idle();
    }

    private void answer(String expectedMessage) {
        // Fails unless the latest alert dialog shows exactly the expected message; it then presses
        // the positive button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(expectedMessage, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void showTab(int tab) {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(tab);
        idle();
    }

    @Test
    public void listsUserAppsByLabelWithCountAndSize() {
        open();
        assertEquals("Total Installed Apps : 3,  Size : 400 B", text(R.id.headerInstalledApps));
        ListView installed = list(R.id.listViewInstalledApps);
        String[] labels = new String[installed.getAdapter().getCount()];
        for (int i = 0; i < labels.length; i++) {
            AppEntry entry = (AppEntry) installed.getAdapter().getItem(i);
            labels[i] = context.getPackageManager().getApplicationLabel(entry.getAppInfo()).toString();
        }
        // Labels sort ignoring case, so "apps" comes before "Browser". The system app is not
        // listed.
        assertArrayEquals(new String[]{"apps", "Browser", "Speed Booster Plus"}, labels);
        assertEquals("apps", ((TextView) installed.getChildAt(0).findViewById(R.id.appName)).getText().toString());
    }

    @Test
    public void selectAllAndUnmarkAllSetEntriesAndBoxes() {
        open();
        ListView installed = list(R.id.listViewInstalledApps);
        popup(R.id.popSelectAll);
        // Only laid-out rows are checked, since the check boxes are read from child views.
        for (int i = 0; i < installed.getChildCount(); i++) {
            assertTrue(((AppEntry) installed.getAdapter().getItem(i)).isSelected());
            assertTrue(((CheckBox) installed.getChildAt(i).findViewById(R.id.checkBoxApps)).isChecked());
        }
        popup(R.id.unMarkAll);
        for (int i = 0; i < installed.getChildCount(); i++) {
            assertFalse(((AppEntry) installed.getAdapter().getItem(i)).isSelected());
            assertFalse(((CheckBox) installed.getChildAt(i).findViewById(R.id.checkBoxApps)).isChecked());
        }
    }

    @Test
    public void backupCopiesSelectedApksNamedByPackage() throws IOException {
        open();
        // Row 1 is Browser, the package com.example.a.
        tick(R.id.listViewInstalledApps, 1);
        click(R.id.listViewInstalledApps, "Backup");
        File backup = new File(PreferenceStore.getString("appsBackupFolder", context), "com.example.a.apk");
        assertArrayEquals(Files.readAllBytes(apkA.toPath()), Files.readAllBytes(backup.toPath()));
        // Only the one ticked app is backed up, under its package name.
        assertEquals(1, backup.getParentFile().list().length);
        assertEquals("Backup created to " + backup.getParent() + ".", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uninstallConfirmsEachSelectedAppThenFinishes() {
        open();
        tick(R.id.listViewInstalledApps, 0);
        tick(R.id.listViewInstalledApps, 1);
        click(R.id.listViewInstalledApps, "Uninstall");
        // One confirmation is asked for the whole selection, then one for each app in list order.
        // The apps row, com.example.b, comes first.
        answer("Confirm to uninstall apps ?");
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, first.getAction());
        assertEquals("package:com.example.b", first.getDataString());
        answer("Confirm to uninstall Browser ?");
        assertEquals("package:com.example.a", shadowOf(activity).getNextStartedActivity().getDataString());
        answer(context.getString(R.string.uninstall_finished));
        // The packages stay installed in the shadow package manager, so the header is unchanged.
        assertEquals("Total Installed Apps : 3,  Size : 400 B", text(R.id.headerInstalledApps));
    }

    @Test
    public void shareSendsTheSelectedApks() {
        open();
        // Row 0 is the apps entry, whose APK is apkB.
        tick(R.id.listViewInstalledApps, 0);
        popup(R.id.shareButtonPop);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        // The shared URI's path ends with the APK's absolute path.
        assertTrue(uris.get(0).getPath().endsWith(apkB.getAbsolutePath()));
    }

    @Test
    public void backupsTabListsOnlyApkFilesAndInstallsThem() throws IOException {
        open();
        File folder = new File(PreferenceStore.getString("appsBackupFolder", context));
        File x = file(folder, "x.apk", 10);
        file(folder, "y.APK", 10);
        file(folder, "notes.txt", 10);
        PackageInfo archive = new PackageInfo();
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.packageName = "com.example.x";
        // Only x.apk is given archive info, so its package can be read.
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(x.getAbsolutePath(), archive);
        showTab(1);
        // Of the three files only x.apk is counted: 1 backup of 10 B.
        assertEquals("Total Backup Apps : 1,  Size : 10 B", text(R.id.headerBackupApps));
        tick(R.id.listViewBackupApps, 0);
        click(R.id.listViewBackupApps, "Install");
        answer("Install x.apk ?");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The install intent carries a content URI, not a file path.
        assertEquals("content", view.getData().getScheme());
        assertEquals(context.getString(R.string.install_finished), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backupsTabDeletesSelectedBackups() throws IOException {
        open();
        File x = file(new File(PreferenceStore.getString("appsBackupFolder", context)), "x.apk", 10);
        showTab(1);
        tick(R.id.listViewBackupApps, 0);
        click(R.id.listViewBackupApps, "Delete");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        idle();
        assertFalse(x.exists());
        // After the delete the header counts 0 backups of 0 B.
        assertEquals("Total Backup Apps : 0,  Size : 0 B", text(R.id.headerBackupApps));
    }

    @Test
    public void apkFilesTabFindsOpensSelectsAndDeletes() throws IOException {
        File nested = file(storage, "sub/dir/a.apk", 20);
        file(storage, "b.apk", 5);
        file(storage, ".hidden.apk", 5);
        file(storage, "doc.txt", 5);
        open();
        showTab(2);
        // The nested a.apk and b.apk are found, but the hidden APK and the text file are not: 20 +
        // 5 = 25 B.
        assertEquals("Total Apps : 2,  Size : 25 B", text(R.id.headerAllApps));
        View firstCell = list(R.id.listViewAllApps).getChildAt(0).findViewById(R.id.bgColorLayout1);
        assertEquals("a.apk", ((TextView) list(R.id.listViewAllApps).getChildAt(0).findViewById(R.id.folderNameTextView1)).getText().toString());
        // A tap on a cell opens the APK with ACTION_VIEW.
        firstCell.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().getPath().endsWith(nested.getAbsolutePath()));

        // A long press starts selection and shows the page's bottom buttons.
        firstCell.performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomLayoutAllApps).getVisibility());
        click(R.id.listViewAllApps, "Delete");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        idle();
        assertFalse(nested.exists());
        // Only b.apk is left, 1 app of 5 B.
        assertEquals("Total Apps : 1,  Size : 5 B", text(R.id.headerAllApps));
    }

    @Test
    public void unmarkAllAndSelectAllWhileApkFilesReloadWaitForTheGrid() throws IOException {
        file(storage, "b.apk", 5);
        open();
        showTab(2);
        showTab(1);
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2); // the grid reloads
        // Both calls come before idle(), while the grid is still reloading. Select all then finds
        // nothing and says so.
        activity.clearSelection();
        activity.selectAll();
        assertEquals(context.getString(R.string.nothing_to_select), ShadowToast.getTextOfLatestToast());
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.bottomLayoutAllApps).getVisibility());
        // After the reload no selection remains and the grid lists b.apk again.
        assertEquals("Total Apps : 1,  Size : 5 B", text(R.id.headerAllApps));
    }

    @Test
    public void apkSearchKeepsHiddenFilesWhenAskedTo() throws IOException {
        file(storage, ".hidden.apk", 5);
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("hiddenFilesKey", true).commit();
        open();
        showTab(2);
        assertEquals("Total Apps : 1,  Size : 5 B", text(R.id.headerAllApps));
    }

    @Test
    public void tabsSwitchByTapAndSwipe() {
        open();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // The tab selector is child 1 of the container, right below the title bar.
        TabSelector tabs = (TabSelector) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(1);
        // A tap on a tab moves the pager, and a pager change marks the matching tab, leaving only
        // that one selected.
        tabs.getChildAt(1).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected());
        showTab(2);
        assertTrue(tabs.getChildAt(2).isSelected());
        assertFalse(tabs.getChildAt(1).isSelected());
    }

    @Test
    public void backKeyAndBackButtonCloseTheScreen() {
        open();
        // Both the back key and the title bar's Back button finish the screen; open() builds a new
        // screen for the second check.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        open();
        tapTitleBar("Back");
        assertTrue(activity.isFinishing());
    }
}
