/*
 * Robolectric tests that drive the storage analysis screen end to end. Each test builds a known
 * file tree on external storage, opens the screen from the home button or the side menu, and
 * checks rows, sizes, shares, selection totals, deletes and back behavior. setUp holds every
 * AsyncTask job in a shared queue instead of running it. settle drains that queue and the main
 * looper until both are empty. Each helper that acts on the screen ends with settle, so assertions
 * see finished work; one test runs the queue by hand to control the order.
 */
package com.renlazo.speedboosterplus.filemanager.storage_analyzer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renlazo.speedboosterplus.MainActivity;
import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.ShadowContextWithSdCard;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * row and rowTexts only see the list's laid-out children, so the tall screen lets all four
 * top-level rows be laid out at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StorageAnalyzerTest {

    /** AsyncTask work waits here until settle() runs it, in order, on the test thread. */
    private final List<Runnable> background = new ArrayList<Runnable>();
    /**
     * External storage root that setUp fills for each test; expected paths are built from it.
     */
    private File root;

    @Before
    public void setUp() throws IOException {
        // Queuing jobs instead of running them on a pool keeps all work on the test thread and
        // lets a test choose which job runs before results reach the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable runnable) {
                background.add(runnable);
            }
        });
        // The home screen divides by the device memory, which Robolectric reports as 0.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memory);
        // Robolectric gives each test its own external storage directory, so the tree is rebuilt
        // from scratch and no files leak between tests.
        root = Environment.getExternalStorageDirectory();
        makeTree(root);
    }

    /** Folders big (5000 B in two levels) and small (100 B), files huge.bin (8000 B) and tiny.txt (10 B). */
    private static void makeTree(File root) throws IOException {
        write(new File(root, "big/a.bin"), 3000);
        write(new File(root, "big/sub/b.bin"), 2000);
        write(new File(root, "small/c.bin"), 100);
        write(new File(root, "huge.bin"), 8000);
        write(new File(root, "tiny.txt"), 10);
    }

    /**
     * Creates missing parent folders first, then writes size zero bytes, so a file's length is
     * exactly size.
     */
    private static void write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    /**
     * A finished job posts its result to the main looper, and handling that result can queue
     * another job. The outer loop therefore repeats until an idle pass leaves nothing queued. Jobs
     * run oldest first.
     */
    private void settle() {
        do {
            while (!background.isEmpty()) {
                background.remove(0).run();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (!background.isEmpty());
    }

    /**
     * setup() takes the activity through create, start and resume; settle then lets the first
     * folder scan finish before any assertion.
     */
    private StorageDisplayScreenActivity open(Intent intent) {
        StorageDisplayScreenActivity activity =
                Robolectric.buildActivity(StorageDisplayScreenActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * The home screen is settled before the click, and the screen is opened with the intent the
     * home screen actually started, so the launch extras under test come from the app.
     */
    private StorageDisplayScreenActivity openFromHome() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        settle();
        main.findViewById(R.id.home_screen_storage_button_image).performClick();
        return open(shadowOf(main).getNextStartedActivity());
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listViewStorageDisplay);
    }

    /**
     * Matches the name text exactly. A name not among the laid-out rows fails the test with an
     * AssertionError rather than returning null.
     */
    private static View row(Activity activity, String name) {
        ListView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.storageDisplayName)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Builds one entry per row as name, space, size text, then '|'; the size text includes the
     * share, giving entries such as "big 4.9 KB  (38.1%)|".
     */
    private static String rowTexts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        ListView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            texts.append(((TextView) row.findViewById(R.id.storageDisplayName)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.storageDisplaySize)).getText()).append('|');
        }
        return texts.toString();
    }

    private void tap(Activity activity, String name) {
        View row = row(activity, name);
        // The position comes from the row view, so the click reaches the same item the name
        // matched.
        list(activity).performItemClick(row, list(activity).getPositionForView(row), 0);
        settle();
    }

    private void longPress(Activity activity, String name) {
        View row = row(activity, name);
        // Calls the list's long-click listener directly with the row's position; the screen must
        // have set one or this throws.
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), row,
                list(activity).getPositionForView(row), 0);
        settle();
    }

    private void chooseFromMore(StorageDisplayScreenActivity activity, int item) {
        // Opens the more menu as if the header were tapped, then clicks the item by id in the
        // newest popup window.
        activity.moreButton(activity.findViewById(R.id.headerTv));
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
        settle();
    }

    private static String deleteText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.deleteFilesAna)).getText().toString();
    }

    private void confirm() {
        // Presses OK on whichever dialog was shown most recently.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        settle();
    }

    @Test
    public void storageButtonListsFoldersThenFilesLargestFirstWithSizesAndShares() {
        StorageDisplayScreenActivity activity = openFromHome();

        assertEquals("All Files (Internal Storage)", ((TextView) activity.findViewById(R.id.headerTv)).getText());
        long total = FileUtils.getTotalSpace(root.getAbsolutePath());
        long free = FileUtils.getFreeSpace(root.getAbsolutePath());
        assertEquals("Used: " + FileUtils.formatSize(total - free),
                ((TextView) activity.findViewById(R.id.usedSpaceTv)).getText());
        // The tree totals 13110 B. big is 5000 B, shown as 5000/1024 = 4.9 KB with 5000/13110 =
        // 38.1%. huge.bin is 8000/13110 = 61.0%, small is 0.8% and tiny.txt is 0.1%. Folders come
        // first, each group largest first.
        assertEquals("big 4.9 KB  (38.1%)|small 100 B  (0.8%)|huge.bin 7.8 KB  (61.0%)|tiny.txt 10 B  (0.1%)|",
                rowTexts(activity));
    }

    @Test
    public void enterFolderGoUpThenBackCloses() {
        StorageDisplayScreenActivity activity = openFromHome();
        TextView path = (TextView) activity.findViewById(R.id.urlEditText);

        tap(activity, "big");
        assertEquals(new File(root, "big").getAbsolutePath(), path.getText().toString());
        // Shares are relative to the open folder: sub 2000 B and a.bin 3000 B out of 5000 B give
        // 40% and 60%.
        assertEquals("sub 2.0 KB  (40.0%)|a.bin 2.9 KB  (60.0%)|", rowTexts(activity));

        // The first back goes up one level; the second, at the root, closes the screen.
        activity.onBackPressed();
        settle();
        assertEquals(root.getAbsolutePath(), path.getText().toString());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileDetailsOpenAndDelete() {
        StorageDisplayScreenActivity activity = openFromHome();

        tap(activity, "huge.bin");
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("7.8 KB", ((TextView) details.findViewById(R.id.size)).getText());
        details.findViewById(R.id.detailOpen).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The open intent carries a content URI, not a file path.
        assertEquals("content", open.getData().getScheme());

        details.findViewById(R.id.detailDeleteUnzip).performClick();
        confirm();
        assertFalse(new File(root, "huge.bin").exists());
        assertFalse(rowTexts(activity).contains("huge.bin"));
    }

    @Test
    public void selectionShowsItsSizeAndIsDeletedAfterConfirm() {
        StorageDisplayScreenActivity activity = openFromHome();

        longPress(activity, "big");
        // Holding big starts selection with its 5000 B shown as 4.9 KB.
        assertEquals("Delete (4.9 KB)", deleteText(activity));
        tap(activity, "small");
        tap(activity, "tiny.txt");
        tap(activity, "tiny.txt");
        // tiny.txt is tapped twice, so it ends unselected: big + small = 5100 B = 5.0 KB.
        assertEquals("Delete (5.0 KB)", deleteText(activity));
        assertTrue(((CheckBox) row(activity, "small").findViewById(R.id.checkBoxStorageDsplay)).isChecked());

        activity.findViewById(R.id.deleteFilesAna).performClick();
        confirm();
        assertFalse(new File(root, "big").exists());
        assertFalse(new File(root, "small").exists());
        assertTrue(new File(root, "tiny.txt").exists());
        // Only huge.bin and tiny.txt remain, 8010 B in all, so 8000/8010 gives 99.9% and 10/8010
        // gives 0.1%.
        assertEquals("huge.bin 7.8 KB  (99.9%)|tiny.txt 10 B  (0.1%)|", rowTexts(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.deleteFilesAna).getVisibility());
    }

    @Test
    public void selectByKindCountsEachSelectedSizeOnce() {
        StorageDisplayScreenActivity activity = openFromHome();

        chooseFromMore(activity, R.id.popSelectAllFiles);
        // Files are 8010 B (7.8 KB). Picking folders next shows 5100 B (5.0 KB), so each choice
        // replaces the earlier selection. Select all shows 13110 B (12.8 KB), counting nothing
        // twice.
        assertEquals("Delete (7.8 KB)", deleteText(activity));
        chooseFromMore(activity, R.id.popSelectAllFolders);
        assertEquals("Delete (5.0 KB)", deleteText(activity));
        chooseFromMore(activity, R.id.popSelectAll);
        assertEquals("Delete (12.8 KB)", deleteText(activity));
        chooseFromMore(activity, R.id.unMarkAll);
        assertEquals("Delete (0 B)", deleteText(activity));
    }

    @Test
    public void aSumOvertakenByANewerToggleShowsNoStaleSize() {
        StorageDisplayScreenActivity activity = openFromHome();
        longPress(activity, "big");
        View small = row(activity, "small");

        list(activity).performItemClick(small, list(activity).getPositionForView(small), 0);
        // Only the first queued sum runs; its 5.0 KB result is still waiting on the looper when
        // small is untoggled.
        background.remove(0).run(); // big and small summed, but not yet shown ...
        list(activity).performItemClick(small, list(activity).getPositionForView(small), 0);
        shadowOf(Looper.getMainLooper()).idle(); // ... when small is untoggled
        // Delivering that earlier result must leave the newer 4.9 KB text in place, both before
        // and after the newer sum runs.
        assertEquals("Delete (4.9 KB)", deleteText(activity));
        settle();
        assertEquals("Delete (4.9 KB)", deleteText(activity));
    }

    @Test
    public void backLeavesSelectionWithRowsUnticked() {
        StorageDisplayScreenActivity activity = openFromHome();

        chooseFromMore(activity, R.id.popSelectAll);
        // With a selection active, back clears it and hides the delete bar instead of going up or
        // closing.
        activity.onBackPressed();
        settle();

        assertEquals(View.GONE, activity.findViewById(R.id.deleteFilesAnaLayout).getVisibility());
        assertFalse(((CheckBox) row(activity, "big").findViewById(R.id.checkBoxStorageDsplay)).isChecked());
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(shadows = ShadowContextWithSdCard.class)
    public void sideMenuOpensSdCardAnalysisAsksForAccessAndBackAtItsRootCloses() throws IOException {
        // The card folder sits beside the storage root. It is set on the shadow before the home
        // screen is built, so the side menu sees a card.
        File sdCard = new File(root.getParentFile(), "sdcard1");
        ShadowContextWithSdCard.sdCard = sdCard;
        write(new File(sdCard, "movie.mp4"), 4000);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        settle();

        main.findViewById(R.id.home_screen_left_menu_icon_layout).performClick();
        main.findViewById(R.id.side_menu_sd_card_analysis).performClick();
        StorageDisplayScreenActivity activity = open(shadowOf(main).getNextStartedActivity());

        assertEquals("All Files (SD Card)", ((TextView) activity.findViewById(R.id.headerTv)).getText());
        // 4000 B shows as 4000/1024 = 3.9 KB.
        assertTrue(rowTexts(activity).contains("movie.mp4 3.9 KB"));
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        // The hint dialog's select button launches the system folder picker to ask for card
        // access.
        hint.findViewById(R.id.select).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivity().getAction());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
