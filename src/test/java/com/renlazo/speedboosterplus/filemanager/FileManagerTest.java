/*
 * Robolectric tests of the file manager: the storage home figures and USB handling, tab browsing
 * with back navigation, grid and list views, sorting, hidden files, opening files, categories,
 * search, swipes between tabs, the store list, the help pager and the storage loaders. Each test
 * writes real files under Robolectric's external storage directory, which is held in root. It then
 * opens FileManagerHomeScreen on a tab and reads the current fragment's list rows by building them
 * through the adapter. Every click or back press that may start loading is followed by settle. The
 * assertions then see finished lists rather than a progress dialog.
 */
package com.renlazo.speedboosterplus.filemanager;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renlazo.speedboosterplus.MainActivity;
import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private File root;

    @Before
    public void setUp() {
        // Robolectric's external storage directory for this test run. Creating it ensures the file
        // helper and the storage tabs have a folder to work in.
        root = Environment.getExternalStorageDirectory();
        root.mkdirs();
    }

    /**
     * Writes the given number of zero bytes and sets the modification time, so size and date
     * sorting have known values. Missing parent folders are created first.
     */
    private File file(String path, int bytes, long modified) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
        file.setLastModified(modified);
        return file;
    }

    /**
     * Runs the main looper until no loading dialog is left, while the AsyncTasks work on their
     * own thread.
     */
    private static void settle() throws InterruptedException {
        // Gives up after 500 rounds of about 10 ms each, which is roughly five seconds plus idle
        // time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A missing dialog also ends the wait, because instanceof is false for null.
            if (!(dialog instanceof ProgressDialog) || !dialog.isShowing()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("still loading");
    }

    private static FileManagerHomeScreen openTab(int tabId) throws InterruptedException {
        FileManagerHomeScreen home = Robolectric.buildActivity(FileManagerHomeScreen.class).setup().get();
        settle();
        click(home, tabId);
        return home;
    }

    private static void click(FileManagerHomeScreen home, int id) throws InterruptedException {
        home.findViewById(id).performClick();
        settle();
    }

    private static ListView list(FileManagerHomeScreen home, int id) {
        // Rows come from the fragment currently shown in the home screen, so the id must belong to
        // that fragment's layout.
        return (ListView) home.currentFragment.getView().findViewById(id);
    }

    private static void clickRow(FileManagerHomeScreen home, int listId, int position) throws InterruptedException {
        ListView list = list(home, listId);
        // A freshly built row with a null convertView serves as the clicked view. Position and id
        // are both the row index.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /**
     * The names the list shows, row by row.
     */
    private static List<String> shown(FileManagerHomeScreen home) {
        ListView list = list(home, R.id.foldersListView);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter rather than read from the ListView's children, so
            // every row is counted even if the list was never laid out.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.folderNameTextView)).getText().toString());
        }
        return names;
    }

    private static List<String> shownSorted(FileManagerHomeScreen home) {
        List<String> names = shown(home);
        // Natural String order puts uppercase before lowercase: "Music" comes before "b.txt", and
        // "B.jpg" before "a.txt".
        Collections.sort(names);
        return names;
    }

    private static String pathBar(FileManagerHomeScreen home) {
        // Holds the current folder's absolute path, or a heading such as "Search Results :" for a
        // search or a category.
        return ((StorageBrowserFragment) home.currentFragment).getUrlText();
    }

    @Test
    public void fileExplorerButtonOpensStorageHomeWithTheStorageFigures() throws Exception {
        // 1000 blocks with 250 free and 250 available. At Robolectric's 4096-byte blocks the total
        // is 4,096,000 bytes, shown as 3.9 MB, and the used 750 blocks are 3,072,000 bytes, shown
        // as 2.9 MB.
        ShadowStatFs.registerStats(root, 1000, 250, 250);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4000;
        memory.availMem = 1000;
        // MainActivity reads memory when it starts, so fixed figures are set before it is created.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.home_screen_file_explorer_button_image).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FileManagerHomeScreen.class.getName(), started.getComponent().getClassName());

        // The intent the button started is reused to build the file manager, as the system would.
        FileManagerHomeScreen home = Robolectric.buildActivity(FileManagerHomeScreen.class, started).setup().get();
        settle();
        assertTrue(home.currentFragment instanceof StorageHomeFragment);
        assertEquals("2.9 MB/3.9 MB", ((TextView) home.findViewById(R.id.deviceMemorySpaceTextView)).getText().toString());
        // No card: its block reads empty rather than failing.
        assertEquals("0 B/0 B", ((TextView) home.findViewById(R.id.sdCardMemorySpaceTextView)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.usbStorageLayout).getVisibility());
    }

    @Test
    public void usbRemovalReachesTheStorageHome() throws Exception {
        FileManagerHomeScreen home = Robolectric.buildActivity(FileManagerHomeScreen.class).setup().get();
        settle();
        ((StorageHomeFragment) home.currentFragment).updateUsbStorage(true);
        assertEquals(View.VISIBLE, home.findViewById(R.id.usbStorageLayout).getVisibility());

        // A media-removed broadcast for a USB path must hide the block and clear the static USB
        // flag.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///storage/usb")));
        settle();
        assertEquals(View.GONE, home.findViewById(R.id.usbStorageLayout).getVisibility());
        assertFalse(FileManagerHomeScreen.isUsbAvailable());
    }

    @Test
    public void storageTabListsItsFolderOpensFoldersAndGoesBack() throws Exception {
        file("Music/song.mp3", 1, 1000);
        file("b.txt", 1, 1000);
        FileManagerHomeScreen home = openTab(R.id.tabInternal);
        // The internal storage tab is index 1.
        assertEquals(1, home.getCurrentTab());
        assertEquals(Arrays.asList("Music", "b.txt"), shownSorted(home));

        // The row index is looked up by name, because the list's own order is not assumed here.
        int music = shown(home).indexOf("Music");
        clickRow(home, R.id.foldersListView, music);
        assertEquals(Arrays.asList("song.mp3"), shown(home));
        assertEquals(new File(root, "Music").getAbsolutePath(), pathBar(home));

        // The first back press goes up to the parent folder. At the storage root, back finishes
        // the activity.
        home.onBackPressed();
        settle();
        assertEquals(Arrays.asList("Music", "b.txt"), shownSorted(home));
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    @Config(shadows = ShadowContextWithSdCard.class)
    public void backStopsAtTheUsbDrivesRoot() throws Exception {
        // The USB root is made a sibling of the external storage root. Its path is stored in the
        // static field of the shadow enabled by @Config before the tab opens.
        File usb = new File(root.getParentFile(), "usb1");
        ShadowContextWithSdCard.sdCard = usb;
        new File(usb, "Photos").mkdirs();
        FileManagerHomeScreen home = openTab(R.id.tabUsb);
        clickRow(home, R.id.foldersListView, 0);
        assertEquals(new File(usb, "Photos").getAbsolutePath(), pathBar(home));
        home.onBackPressed();
        settle();
        assertEquals(usb.getAbsolutePath(), pathBar(home));
        // Back from the USB root finishes the activity rather than climbing above the drive.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void gridViewShowsRowsOfFourCellsAndOpensFolders() throws Exception {
        file("Music/song.mp3", 1, 1000);
        for (String name : new String[]{"a.txt", "b.txt", "c.txt", "d.txt"}) {
            file(name, 1, 1000);
        }
        FileManagerHomeScreen home = openTab(R.id.tabInternal);
        // Sort option 0 fixes the order as Music, a.txt, b.txt, c.txt, d.txt before switching to
        // the grid.
        click(home, R.id.sortButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        settle();
        click(home, R.id.gridViewCheck);

        ListView grid = list(home, R.id.foldersGridView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list(home, R.id.foldersListView).getVisibility());
        // Five entries at four cells per row make two rows. The second row holds only d.txt, with
        // its other cells empty.
        assertEquals(2, grid.getAdapter().getCount());
        View lastRow = grid.getAdapter().getView(1, null, grid);
        assertEquals("d.txt", ((TextView) lastRow.findViewById(R.id.folderNameTextView1)).getText().toString());
        assertEquals("", ((TextView) lastRow.findViewById(R.id.folderNameTextView2)).getText().toString());

        // A tap at the left edge of the first row is its first cell, the folder.
        clickRow(home, R.id.foldersGridView, 0);
        assertEquals(new File(root, "Music").getAbsolutePath(), pathBar(home));
    }

    @Test
    public void sortDialogOrdersTheListEachWayWithFoldersFirst() throws Exception {
        file("Music/song.mp3", 1, 1000);
        // Sizes and times are chosen so each sort gives a different order. a.txt is 2 bytes at
        // 300000 ms, B.jpg is 3 bytes at 100000, and c.mp3 is 1 byte at 200000.
        file("a.txt", 2, 300000);
        file("B.jpg", 3, 100000);
        file("c.mp3", 1, 200000);
        FileManagerHomeScreen home = openTab(R.id.tabInternal);
        // Options in order: name ascending ignoring case, name descending, size descending, size
        // ascending, date newest first and date oldest first. In every case the Music folder stays
        // first.
        String[][] orders = {
                {"Music", "a.txt", "B.jpg", "c.mp3"},
                {"Music", "c.mp3", "B.jpg", "a.txt"},
                {"Music", "B.jpg", "a.txt", "c.mp3"},
                {"Music", "c.mp3", "a.txt", "B.jpg"},
                {"Music", "a.txt", "c.mp3", "B.jpg"},
                {"Music", "B.jpg", "c.mp3", "a.txt"}};
        for (int order = 0; order < orders.length; order++) {
            click(home, R.id.sortButton);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, order, order);
            settle();
            assertEquals(Arrays.asList(orders[order]), shown(home));
        }
    }

    @Test
    public void dotFilesShowOnlyWithHiddenFiles() throws Exception {
        // Names starting with a dot stay hidden until the hidden-files check is on, and turning
        // the check off again hides them.
        file(".hidden", 1, 1000);
        file("b.txt", 1, 1000);
        FileManagerHomeScreen home = openTab(R.id.tabInternal);
        assertEquals(Arrays.asList("b.txt"), shown(home));
        click(home, R.id.hiddenFilesCheck);
        assertEquals(Arrays.asList(".hidden", "b.txt"), shownSorted(home));
        click(home, R.id.hiddenFilesCheck);
        assertEquals(Arrays.asList("b.txt"), shown(home));
    }

    @Test
    public void fileOpensThroughTheFileProviderOrToastsWithoutHandler() throws Exception {
        File text = file("b.txt", 1, 1000);
        FileManagerHomeScreen home = openTab(R.id.tabInternal);
        // b.txt is the only entry, so row 0 opens it.
        clickRow(home, R.id.foldersListView, 0);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.renlazo.speedboosterplus.com.renlazo.speedboosterplus.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith(text.getName()));
        // The viewer gets a FileProvider content URI together with read permission, since it
        // cannot read the file path itself.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With activity checking on, Robolectric's startActivity throws ActivityNotFoundException
        // when nothing resolves the intent. The screen must catch that and show the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickRow(home, R.id.foldersListView, 0);
        assertEquals(context.getString(R.string.no_handler_for_this_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoriesListTheirFilesFromTheWholeStorage() throws Exception {
        file("Music/song.mp3", 1, 1000);
        // A dot file inside a category folder stays out of the music list.
        file("Music/.secret.mp3", 1, 1000);
        file("Pictures/pic.jpg", 1, 1000);
        file("Movies/clip.mp4", 1, 1000);
        // Documents are expected to include files at any depth, for example Docs/sub/report.pdf,
        // and notes.txt at the root.
        file("Docs/sub/report.pdf", 1, 1000);
        file("notes.txt", 1, 1000);
        FileManagerHomeScreen home = openTab(R.id.tabInternal);

        click(home, R.id.musicButton);
        assertEquals("All Music (Internal Storage) :", pathBar(home));
        assertEquals(Arrays.asList("song.mp3"), shown(home));
        click(home, R.id.imagesButton);
        assertEquals(Arrays.asList("pic.jpg"), shown(home));
        click(home, R.id.videosButton);
        assertEquals(Arrays.asList("clip.mp4"), shown(home));
        click(home, R.id.documentsButton);
        assertEquals("All Documents (Internal Storage) :", pathBar(home));
        assertEquals(Arrays.asList("notes.txt", "report.pdf"), shownSorted(home));

        file("Docs/later.txt", 1, 1000);
        // Refresh reloads the current category, so a file created after the first load appears.
        click(home, R.id.refreshButton);
        assertEquals(Arrays.asList("later.txt", "notes.txt", "report.pdf"), shownSorted(home));

        // A search in a category searches that category; back returns to it, then to the folder.
        click(home, R.id.musicButton);
        ((TextView) home.findViewById(R.id.searchEditText)).setText("o");
        click(home, R.id.searchButton);
        assertEquals(Arrays.asList("song.mp3"), shown(home));
        home.onBackPressed();
        settle();
        assertEquals("All Music (Internal Storage) :", pathBar(home));
        home.onBackPressed();
        settle();
        assertEquals(root.getAbsolutePath(), pathBar(home));
        assertEquals(Arrays.asList("Docs", "Movies", "Music", "Pictures", "notes.txt"), shownSorted(home));
    }

    @Test
    public void searchFindsNamesInTheTreeAndReloadRepeatsIt() throws Exception {
        file("Music/Song.mp3", 1, 1000);
        new File(root, "Music/songbook").mkdirs();
        file("Docs/my songs.txt", 1, 1000);
        file("b.txt", 1, 1000);
        FileManagerHomeScreen home = openTab(R.id.tabInternal);
        ((TextView) home.findViewById(R.id.searchEditText)).setText(" SONG ");
        click(home, R.id.searchButton);
        assertEquals("Search Results :", pathBar(home));
        assertEquals(Arrays.asList("Song.mp3", "my songs.txt", "songbook"), shownSorted(home));

        file("Docs/songs2.txt", 1, 1000);
        // Refresh repeats the last search, so the new matching file appears.
        click(home, R.id.refreshButton);
        assertEquals(Arrays.asList("Song.mp3", "my songs.txt", "songbook", "songs2.txt"), shownSorted(home));
        home.onBackPressed();
        settle();
        // Back leaves the search results and returns to the storage root listing.
        assertEquals(Arrays.asList("Docs", "Music", "b.txt"), shownSorted(home));

        // A folder found deeper in the tree opens where it is.
        click(home, R.id.searchButton);
        clickRow(home, R.id.foldersListView, shown(home).indexOf("songbook"));
        assertEquals(new File(root, "Music/songbook").getAbsolutePath(), pathBar(home));
    }

    private static void swipe(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        // A down and an up event 50 ms apart at the same height. The horizontal distance decides
        // the direction: from 400 to 50 is a leftward swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void swipesMoveBetweenTabs() throws Exception {
        file("b.txt", 1, 1000);
        FileManagerHomeScreen home = openTab(R.id.tabUsb);
        assertEquals(3, home.getCurrentTab());
        // A leftward swipe moves on to the next tab, from the USB tab (3) to the store tab (4).
        // The two rightward swipes below go back to 3 and then 2.
        swipe(list(home, R.id.foldersListView), 400, 50);
        settle();
        assertEquals(4, home.getCurrentTab());
        assertTrue(home.currentFragment instanceof AppStoreFragment);
        swipe(home.currentFragment.getView().findViewById(R.id.listViewAppStore), 50, 400);
        settle();
        assertEquals(3, home.getCurrentTab());
        swipe(home.currentFragment.getView().findViewById(R.id.emptyViewForListMain), 50, 400);
        settle();
        assertEquals(2, home.getCurrentTab());
    }

    @Test
    public void appStoreListsItsEntriesAndOpensTheirStorePage() throws Exception {
        FileManagerHomeScreen home = openTab(R.id.tabStore);
        ListView store = list(home, R.id.listViewAppStore);
        // The store tab is expected to list four entries, each with a name starting with "Sample "
        // and a non-empty rating.
        assertEquals(4, store.getAdapter().getCount());
        View row = store.getAdapter().getView(0, null, store);
        String name = ((TextView) row.findViewById(R.id.storeAppName)).getText().toString();
        assertTrue(name.startsWith("Sample "));
        assertFalse(((TextView) row.findViewById(R.id.storeAppRating)).getText().toString().isEmpty());

        store.performItemClick(row, 0, 0);
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store page id is built from the name: the 7-character prefix "Sample " is dropped
        // and the rest is lower-cased. A row named "Sample Notes" would give com.example.notes.
        assertEquals("market://details?id=com.example." + name.substring(7).toLowerCase(), market.getDataString());
    }

    @Test
    public void helpPagesThroughAndCloses() throws Exception {
        FileManagerHomeScreen home = Robolectric.buildActivity(FileManagerHomeScreen.class).setup().get();
        home.findViewById(R.id.helpButton).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        HelpScreenActivity help = Robolectric.buildActivity(HelpScreenActivity.class, started).setup().get();
        androidx.viewpager.widget.ViewPager pager = help.findViewById(R.id.helpViewPager);
        assertEquals(4, pager.getAdapter().getCount());

        // Next, next, back leaves page 1. Two more nexts reach page 3, the last of four, where the
        // bottom buttons are hidden.
        help.findViewById(R.id.helpNextButton).performClick();
        help.findViewById(R.id.helpNextButton).performClick();
        help.findViewById(R.id.helpBackButton).performClick();
        assertEquals(1, pager.getCurrentItem());
        help.findViewById(R.id.helpNextButton).performClick();
        help.findViewById(R.id.helpNextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.GONE, help.findViewById(R.id.helpBottomLayout).getVisibility());
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The last page's view is found by its tag of 3, and clicking it must finish the
            // activity.
            if (Integer.valueOf(3).equals(pager.getChildAt(i).getTag())) {
                pager.getChildAt(i).performClick();
            }
        }
        assertTrue(help.isFinishing());

        help = Robolectric.buildActivity(HelpScreenActivity.class, started).setup().get();
        // A fresh help screen closes at once through Skip.
        help.findViewById(R.id.helpSkipButton).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void loadersReadTheStorageTheirKeyNames() throws Exception {
        file("Music/song.mp3", 1, 1000);
        // The storage locations are refreshed first, so the loaders know which storage each key
        // names.
        FileUtils.refreshStorage(context);
        assertEquals(1, FileUtils.loadMusic(context, "loadFomInternal").size());
        // No SD card and no USB drive here, and no storage for another key.
        assertEquals(0, FileUtils.loadMusic(context, "loadFromExternal").size());
        assertEquals(0, FileUtils.loadMusic(context, "loadFromUsbStorage").size());
        assertEquals(0, FileUtils.loadMusic(context, "").size());
    }
}
