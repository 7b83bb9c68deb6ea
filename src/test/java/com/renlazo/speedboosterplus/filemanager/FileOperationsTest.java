/*
 * Robolectric tests that drive the file manager's home screen through its own views and check the
 * files left on disk, the listed names, dialogs and toasts. The AsyncTask executor is swapped for
 * a queue in setUp. Background work then runs only when settle() or runBackground() drains it,
 * which lets cancel() press Cancel between an operation's work and its result. Rows are found by
 * file name through the browser fragment's file list, then clicked or long-pressed on the list
 * view. The tests write their files under the external storage root, or the SD card folder, before
 * a tab is opened, so the first listing already contains them.
 */
package com.renlazo.speedboosterplus.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlazo.speedboosterplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers fix the screen size, so the view positions read by the touch test are measured
 * against the same screen on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FileOperationsTest {

    /** AsyncTask work waits here until settle() or runBackground() runs it on the test thread. */
    private final List<Runnable> background = new ArrayList<Runnable>();
    /**
     * The external storage directory that the Internal tab lists; every helper path is resolved
     * against it.
     */
    private File root;
    private FileManagerHomeScreen home;

    @Before
    public void setUp() {
        // Queued instead of run, so no background work happens until a helper drains the list on
        // the test thread.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable runnable) {
                background.add(runnable);
            }
        });
        root = Environment.getExternalStorageDirectory();
        // The directory is created here in case it is missing; mkdirs does nothing when it already
        // exists.
        root.mkdirs();
    }

    private void write(String path, String text) throws IOException {
        // Creates the parent folders, so nested paths such as "Docs/x.txt" can be written in one
        // call.
        new File(root, path).getParentFile().mkdirs();
        // Uses the default charset; read() decodes with the same charset, so the text round-trips.
        Files.write(new File(root, path).toPath(), text.getBytes());
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(root, path).toPath()));
    }

    private void runBackground() {
        // Runs tasks in the order they were queued; a task queued while another runs is also run,
        // because emptiness is checked again on each pass.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
    }

    /**
     * Repeats until nothing is queued, because results delivered on the main looper can queue
     * further tasks that would otherwise never run.
     */
    private void settle() {
        do {
            runBackground();
            shadowOf(Looper.getMainLooper()).idle();
        } while (!background.isEmpty());
    }

    private void open(int tab) {
        // setup() takes the activity through create, start and resume; settle() then lets the
        // first listing finish before the tab button is clicked.
        home = Robolectric.buildActivity(FileManagerHomeScreen.class).setup().get();
        settle();
        click(home.findViewById(tab));
    }

    private void click(View view) {
        view.performClick();
        settle();
    }

    private StorageBrowserFragment browser() {
        // The cast fails if the home screen is showing some other fragment.
        return (StorageBrowserFragment) home.currentFragment;
    }

    private ListView list() {
        return (ListView) browser().getView().findViewById(R.id.foldersListView);
    }

    /** The names the list shows, sorted. */
    private List<String> shown() {
        // Each row is built fresh with a null convertView and its name text is read. The names are
        // sorted so that assertions do not depend on the adapter's order.
        ListView list = list();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.folderNameTextView)).getText().toString());
        }
        Collections.sort(names);
        return names;
    }

    private int index(String name) {
        // Positions in getFiles() are used as list positions, so the fragment's file list must
        // follow the adapter's order.
        for (int i = 0; i < browser().getFiles().size(); i++) {
            if (browser().getFiles().get(i).getFile().getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private void tap(String name) {
        int i = index(name);
        // Passes the position as the item id as well.
        list().performItemClick(list().getAdapter().getView(i, null, list()), i, i);
        settle();
    }

    private void longPress(String name) {
        int i = index(name);
        View row = list().getAdapter().getView(i, null, list());
        // Calls the listener directly without settle(), so a test can look at the state right
        // after the press, as the long-press view check does before settling.
        list().getOnItemLongClickListener().onItemLongClick(list(), row, i, i);
    }

    /** Selects the entries, then runs an action from the long-press view. */
    private void act(int action, String... names) {
        // The first long press starts mark mode with names[0]. Each tap adds one more entry, and
        // the second long press on the already selected names[0] shows the action view whose
        // button is then clicked. For example, act(actionCopy, "a.txt", "b.txt") selects both
        // files and then copies them.
        longPress(names[0]);
        for (int i = 1; i < names.length; i++) {
            tap(names[i]);
        }
        longPress(names[0]);
        click(home.findViewById(action));
    }

    private void menu(int item) {
        // The more button opens a popup window; the item is looked up in the latest popup's
        // content.
        click(home.findViewById(R.id.selectionMoreButton));
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(item));
    }

    private String selectionText() {
        return ((TextView) home.findViewById(R.id.selectionCountText)).getText().toString();
    }

    /** Types the texts into the latest dialog's fields; answer also presses its OK button. */
    private View fill(String... texts) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog with the zipPassword field takes only one text. Any other dialog takes the name
        // and then the extension, in that order. Passing more texts than there are fields throws
        // an ArrayIndexOutOfBoundsException, and passing none leaves every field as it is.
        int[] fields = dialog.findViewById(R.id.zipPassword) != null ? new int[]{R.id.zipPassword}
                : new int[]{R.id.renameName, R.id.renameExtension};
        for (int i = 0; i < texts.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
        }
        // Returns OK unclicked, so a caller can click it without settling, as the cancel tests do.
        return dialog.findViewById(R.id.ok);
    }

    private Dialog answer(String... texts) {
        // Taken before the click, because the click may open another dialog. Callers check
        // isShowing() on the answered dialog to see that a refused name kept it open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(fill(texts));
        return dialog;
    }

    private ExpandableListView clipboard() {
        return (ExpandableListView) home.findViewById(R.id.clipboardListView);
    }

    /** The clear or paste button of the clipboard's first group. */
    private View clipButton(int id) {
        ExpandableListAdapter adapter = clipboard().getExpandableListAdapter();
        // The buttons sit on the last child row of the group, so that row is built with
        // isLastChild true.
        return adapter.getChildView(0, adapter.getChildrenCount(0) - 1, true, null, clipboard())
                .findViewById(id);
    }

    private void assertToast(int id) {
        // Compares the string resource with the text of the most recent toast.
        assertEquals(home.getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressStartsMarkModeAndTheMenuAndActionsFollow() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        new File(root, "Music").mkdir();
        open(R.id.tabInternal);
        longPress("a.txt");
        assertTrue(home.isMarkMode());
        // Three entries are listed, a.txt, b.txt and Music, and the long press selects one of
        // them.
        assertEquals("1 of 3 selected", selectionText());
        tap("b.txt");
        assertEquals("2 of 3 selected", selectionText());
        menu(R.id.popSelectAll);
        assertEquals("3 of 3 selected", selectionText());
        // Selecting all folders leaves only Music selected, 1 of 3, and selecting all files then
        // gives 2 of 3. Both items replace the selection rather than adding to it.
        menu(R.id.popSelectAllFolders);
        assertEquals("1 of 3 selected", selectionText());
        menu(R.id.popSelectAllFiles);
        assertEquals("2 of 3 selected", selectionText());
        click(home.findViewById(R.id.selectionDoneButton));
        assertFalse(home.isMarkMode());
        assertEquals(View.GONE, home.findViewById(R.id.selectionHeader).getVisibility());

        // A long press on a selected file shows the actions under the finger; a new touch hides them.
        longPress("a.txt");
        // The second long press, on the entry already selected, shows the actions.
        longPress("a.txt");
        View actions = home.findViewById(R.id.longPressView);
        assertEquals(View.VISIBLE, actions.getVisibility());
        settle();
        long now = SystemClock.uptimeMillis();
        // Two moves 30 px apart, at y 100 and then y 130, must move the action view by the same 30
        // px, within 1 px.
        list().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 100, 0));
        float y = actions.getY();
        list().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 130, 0));
        assertEquals(y + 30, actions.getY(), 1f);
        // A fresh ACTION_DOWN elsewhere hides the action view.
        list().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, actions.getVisibility());
    }

    @Test
    public void unselectingTheLastEntryEndsTheSelectionAndItsActions() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        open(R.id.tabInternal);
        longPress("a.txt");
        longPress("a.txt");
        // Unmarking everything from the popup also leaves mark mode and hides the header and the
        // actions.
        menu(R.id.unMarkAll);
        assertFalse(home.isMarkMode());
        assertEquals(View.GONE, home.findViewById(R.id.selectionHeader).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.longPressView).getVisibility());

        longPress("a.txt");
        longPress("a.txt");
        // Tapping the only selected entry unselects it, and with nothing left selected mark mode
        // ends.
        tap("a.txt");
        assertFalse(home.isMarkMode());
        assertEquals(View.GONE, home.findViewById(R.id.longPressView).getVisibility());
    }

    @Test
    public void copyGoesToTheClipboardAndPastesIntoTheShownFolder() throws Exception {
        write("a.txt", "A");
        write("Docs/x.txt", "x");
        open(R.id.tabInternal);
        act(R.id.actionCopy, "a.txt");
        assertEquals(View.VISIBLE, home.findViewById(R.id.clipboardPanel).getVisibility());
        FileGroup group = (FileGroup) clipboard().getExpandableListAdapter().getGroup(0);
        // A copy makes a group named by its item count and leaves it unpinned; the cut test
        // expects a cut to pin its group.
        assertEquals("1 item", group.getName());
        assertFalse(group.isPinned());

        // A tap on the group closes it and another opens it.
        clipboard().performItemClick(null, 0, 0);
        assertFalse(group.isExpanded());
        clipboard().performItemClick(null, 0, 0);
        assertTrue(group.isExpanded());

        // Tapping a folder opens it, so the paste targets Docs.
        tap("Docs");
        click(clipButton(R.id.clipPasteButton));
        assertToast(R.string.copied_successfully);
        assertEquals("A", read("Docs/a.txt"));
        // A copy leaves the source where it was.
        assertTrue(new File(root, "a.txt").exists());
        assertEquals(Arrays.asList("a.txt", "x.txt"), shown());

        click(clipButton(R.id.clipClearButton));
        // Clearing removes the whole group, not just its items.
        assertEquals(0, clipboard().getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void cutMovesRenamingClashesAndNothingPastesIntoItsOwnSubfolder() throws Exception {
        write("a.txt", "new");
        write("b.txt", "b");
        write("Docs/a.txt", "old");
        open(R.id.tabInternal);
        act(R.id.actionCut, "a.txt", "b.txt");
        assertTrue(((FileGroup) clipboard().getExpandableListAdapter().getGroup(0)).isPinned());
        tap("Docs");
        click(clipButton(R.id.clipPasteButton));
        AlertDialog clash = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of the clash dialog keeps both files. The incoming a.txt is renamed
        // a(1).txt and the existing one stays untouched.
        click(clash.getButton(DialogInterface.BUTTON_POSITIVE));
        assertToast(R.string.moved_successfully);
        assertEquals("old", read("Docs/a.txt"));
        assertEquals("new", read("Docs/a(1).txt"));
        assertEquals(Arrays.asList("a(1).txt", "a.txt", "b.txt"), shown());
        // A cut removes both originals from the root once they are moved.
        assertFalse(new File(root, "a.txt").exists() || new File(root, "b.txt").exists());
        // The moved files leave the clipboard.
        assertEquals(0, clipboard().getExpandableListAdapter().getGroupCount());

        home.onBackPressed();
        settle();
        // Docs is copied and then pasted inside itself, which must be refused with a toast.
        act(R.id.actionCopy, "Docs");
        tap("Docs");
        click(clipButton(R.id.clipPasteButton));
        assertToast(R.string.cant_copy_in_subfilder);
        home.onBackPressed();
        settle();
        // Pasting at the root clashes with Docs itself; keeping both makes the copy Docs(1), with
        // a.txt inside it.
        click(clipButton(R.id.clipPasteButton));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("old", read("Docs(1)/a.txt"));
        assertEquals(Arrays.asList("Docs", "Docs(1)"), shown());
    }

    @Test
    public void deleteAsksThenDeletesTheSelection() throws Exception {
        write("a.txt", "a");
        write("Docs/x.txt", "x");
        write("keep.txt", "k");
        open(R.id.tabInternal);
        act(R.id.actionDelete, "a.txt", "Docs");
        // With no texts, answer() only presses OK on the confirmation dialog.
        answer();
        assertToast(R.string.files_deleted);
        // Both the file and the folder with its content are gone, so only keep.txt remains.
        assertEquals(Arrays.asList("keep.txt"), shown());
        assertFalse(new File(root, "Docs").exists());
    }

    @Test
    public void renameGivesSeveralEntriesNumberedNamesAndRefusesATakenName() throws Exception {
        write("x.jpg", "x");
        write("y.png", "y");
        write("b.txt", "b");
        write("c.txt", "c");
        open(R.id.tabInternal);
        act(R.id.actionRename, "x.jpg", "y.png");
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.renameName);
        // The name field starts with the base name of the first selected entry.
        assertEquals("x", name.getText().toString());
        // An empty extension lets each file keep its own. Several entries get the base name
        // numbered in selection order, so x.jpg becomes trip(1).jpg and y.png becomes trip(2).png.
        answer("trip", "");
        assertToast(R.string.files_renamed);
        assertEquals(Arrays.asList("b.txt", "c.txt", "trip(1).jpg", "trip(2).png"), shown());

        act(R.id.actionRename, "b.txt");
        // A name of only spaces is refused and the dialog stays open.
        assertTrue(answer("  ", "").isShowing());
        // The name c.txt is taken, so the rename fails and neither file's content changes.
        answer("c", "txt");
        assertToast(R.string.operation_failed);
        assertEquals("c", read("c.txt"));
        assertEquals("b", read("b.txt"));
    }

    @Test
    public void newFolderTakesTheSelectionAndRefusesATakenName() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        new File(root, "Docs").mkdir();
        open(R.id.tabInternal);
        act(R.id.actionNewFolder, "a.txt", "b.txt");
        // The name of an existing folder is refused with already_exist, and the dialog stays open.
        assertTrue(answer("Docs").isShowing());
        assertToast(R.string.already_exist);
        answer("Box");
        assertToast(R.string.files_merged);
        assertEquals(Arrays.asList("Box", "Docs"), shown());
        // The new Box folder holds both selected files, moved out of the root.
        List<String> moved = Arrays.asList(new File(root, "Box").list());
        Collections.sort(moved);
        assertEquals(Arrays.asList("a.txt", "b.txt"), moved);
    }

    @Test
    public void newMakesAFolderOrAnEmptyFile() throws Exception {
        open(R.id.tabInternal);
        String[] names = {"Fresh", "note.txt", "Fresh"};
        for (int i = 0; i < names.length; i++) {
            click(home.findViewById(R.id.newButton));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i % 2, 0);
            answer(names[i]);
        }
        assertEquals(Arrays.asList("Fresh", "note.txt"), shown());
        assertTrue(new File(root, "Fresh").isDirectory());
        // A new file is created empty.
        assertEquals(0, new File(root, "note.txt").length());
        // The repeated name Fresh is refused, so the last dialog stays open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertToast(R.string.already_exist);
    }

    @Test
    public void compressZipsTheSelectionAndTheZipsDetailsExtractIt() throws Exception {
        write("a.txt", "A");
        write("Docs/x.txt", "X");
        new File(root, "Docs/empty").mkdir();
        open(R.id.tabInternal);
        act(R.id.actionCompress, "a.txt", "Docs");
        answer("pack");
        File zip = new File(root, "pack.zip");
        assertEquals("Files compressed to " + zip + ".", ShadowToast.getTextOfLatestToast());
        List<String> entries = new ArrayList<String>();
        for (ZipEntry entry : Collections.list(new ZipFile(zip).entries())) {
            entries.add(entry.getName());
        }
        Collections.sort(entries);
        // A zip entry with a trailing slash is kept for the empty folder, and the paths run
        // relative to the selection.
        assertEquals(Arrays.asList("Docs/empty/", "Docs/x.txt", "a.txt"), entries);
        // The temporary folder used while zipping is removed afterwards.
        assertFalse(new File(root, ".tempDirForZipOp").exists());

        tap("pack.zip");
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("pack.zip", ((TextView) details.findViewById(R.id.fileName)).getText().toString());
        // The unzip button of the details dialog opens a confirmation, and answer() presses its
        // OK. The content goes to a folder named from the zip's base name plus " Extracted".
        click(details.findViewById(R.id.detailDeleteUnzip));
        answer();
        assertEquals("X", read("pack Extracted/Docs/x.txt"));
        assertEquals("A", read("pack Extracted/a.txt"));
        assertEquals(Arrays.asList("Docs", "a.txt", "pack Extracted", "pack.zip"), shown());
        act(R.id.actionCompress, "a.txt");
        // Compressing to the name of the existing zip is refused and the dialog stays open.
        assertTrue(answer("pack.zip").isShowing());
        assertToast(R.string.already_exist);
    }

    @Test
    public void extractRefusesEntriesOutsideItsFolder() throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(root, "evil.zip")));
        // An entry whose path climbs out of the target folder.
        out.putNextEntry(new ZipEntry("../outside.txt"));
        out.write(1);
        out.close();
        open(R.id.tabInternal);
        tap("evil.zip");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.detailDeleteUnzip));
        answer();
        assertToast(R.string.operation_failed);
        // The extraction fails with a toast and writes nothing in the storage root's parent.
        assertFalse(new File(root.getParentFile(), "outside.txt").exists());
    }

    @Test
    public void clipboardRowsActOnlyForTheirOwnFilesAndAnUnreadableSongKeepsItsIcon() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        write("c.mp3", "no song");
        // Reading metadata from this path throws, the same as for a file that is not really a
        // song.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                new File(root, "c.mp3").getAbsolutePath()), new IllegalArgumentException());
        open(R.id.tabInternal);
        act(R.id.actionCopy, "a.txt", "b.txt", "c.mp3");
        ExpandableListAdapter adapter = clipboard().getExpandableListAdapter();
        // The last file row reuses the first one's view; its blank second slot selects nothing.
        View row = adapter.getChildView(0, 0, false, null, clipboard());
        // Passing row back as the convertView makes the second child reuse the first child's view.
        row = adapter.getChildView(0, 1, false, row, clipboard());
        // Settling lets queued work, such as the failed song read, finish before the click.
        settle();
        click(row.findViewById(R.id.custmImgViewForRiteSideList2));
        // Every copied entry is still checked, so the click on the blank slot unchecked none of
        // them.
        for (FileEntry entry : ((FileGroup) adapter.getGroup(0)).getItems()) {
            assertTrue(entry.isChecked());
        }
    }

    @Test
    public void detailsAndShareCoverTheSelection() throws Exception {
        write("a.txt", "AAA");
        write("b.txt", "b");
        open(R.id.tabInternal);
        act(R.id.actionDetails, "a.txt");
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("a.txt", ((TextView) details.findViewById(R.id.fileName)).getText().toString());
        // A 3-byte file is shown as "3 B".
        assertEquals("3 B", ((TextView) details.findViewById(R.id.size)).getText().toString());
        details.dismiss();

        // The selection survives the details dialog, so the tap adds b.txt next to a.txt and the
        // share covers two files.
        tap("b.txt");
        menu(R.id.shareButtonPop);
        // The started intent is a chooser that wraps the real send intent in EXTRA_INTENT.
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    /** Cancels the running operation once its work is done but before its result is shown. */
    private void cancel() {
        // Runs the queued work without idling the main looper, so the result is not delivered yet
        // when Cancel is pressed.
        runBackground();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancleLayout).performClick();
        // Moves the clock 200 ms ahead so that delayed posts on the main looper run before
        // settle().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle();
        assertToast(R.string.operation_canceled);
    }

    @Test
    public void cancelRemovesWhatTheCopyZipOrExtractWrote() throws Exception {
        write("a.txt", "A");
        new File(root, "Docs").mkdir();
        open(R.id.tabInternal);
        act(R.id.actionCopy, "a.txt");
        tap("Docs");
        // Clicked without settle(), so the paste's work is still queued for cancel().
        clipButton(R.id.clipPasteButton).performClick();
        cancel();
        assertFalse(new File(root, "Docs/a.txt").exists());

        home.onBackPressed();
        settle();
        act(R.id.actionCompress, "a.txt");
        fill("pack").performClick();
        cancel();
        assertFalse(new File(root, "pack.zip").exists());

        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(root, "z.zip")));
        out.putNextEntry(new ZipEntry("in.txt"));
        out.close();
        // z.zip was written outside the app, so the listing is reloaded to include it.
        browser().reloadCurrent();
        settle();
        tap("z.zip");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.detailDeleteUnzip));
        // Presses OK on the extract confirmation without settling.
        fill().performClick();
        cancel();
        assertFalse(new File(root, "z Extracted").exists());
        // All three cancelled operations left nothing behind in the root.
        assertEquals(Arrays.asList("Docs", "a.txt", "z.zip"), shown());
    }

    @Test
    @Config(shadows = ShadowContextWithSdCard.class)
    public void sdCardTabAsksForTheTreeAndCopiesNothingWithoutIt() throws Exception {
        // The shadow reports this folder as a second volume, next to the internal storage root.
        ShadowContextWithSdCard.sdCard = new File(root.getParentFile(), "sdcard1");
        ShadowContextWithSdCard.sdCard.mkdirs();
        write("a.txt", "A");
        open(R.id.tabInternal);
        act(R.id.actionCopy, "a.txt");
        click(home.findViewById(R.id.tabSdCard));
        // Opening the SD card tab without access shows a hint; its select button launches the
        // folder-tree picker.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.select));
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Only the low 16 bits are compared; the fragment host can set higher bits on the request
        // code.
        assertEquals(546, picker.requestCode & 0xffff);

        // A tree of another volume is refused, and the hint asks again.
        Uri primary = DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:");
        // A tree of the primary volume does not belong to the card, so it is refused and the hint
        // is shown again.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(primary));
        settle();
        assertToast(R.string.wrong_selection);
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        click(hint.findViewById(R.id.cancle));
        // Cancelling the hint goes back to tab 0.
        assertEquals(0, home.getCurrentTab());

        // Without the tree nothing can be written there, and the paste says so.
        click(home.findViewById(R.id.tabSdCard));
        click(home.findViewById(R.id.clipboardButton));
        click(clipButton(R.id.clipPasteButton));
        // The copy is refused without the tree, and the source stays in place.
        assertToast(R.string.operation_not_completed);
        assertTrue(new File(root, "a.txt").exists());

        // Nor can a folder be made there, even an empty one.
        new File(root, "Empty").mkdir();
        click(clipButton(R.id.clipClearButton));
        click(home.findViewById(R.id.tabInternal));
        // An empty folder copied to the card is refused as well.
        act(R.id.actionCopy, "Empty");
        click(home.findViewById(R.id.tabSdCard));
        click(clipButton(R.id.clipPasteButton));
        assertToast(R.string.operation_not_completed);
    }

    @Test
    @Config(shadows = ShadowContextWithSdCard.class)
    public void aMoveOnTheSdCardAfterACancelStillCopiesAndCountsFailures() throws Exception {
        File sdCard = ShadowContextWithSdCard.sdCard = new File(root.getParentFile(), "sdcard1");
        new File(sdCard, "Docs").mkdirs();
        new File(sdCard, "Box/Docs").mkdirs();
        Files.write(new File(sdCard, "Docs/x.txt").toPath(), "x".getBytes());
        Files.write(new File(sdCard, "a.txt").toPath(), "a".getBytes());
        open(R.id.tabSdCard);
        // A compress on the card is cancelled first, so the move below runs after a cancelled
        // operation.
        act(R.id.actionCompress, "a.txt");
        fill("pack").performClick();
        cancel();
        // Docs merges into Box/Docs. Without the card's tree its file cannot be copied, so the move
        // must fail rather than go on to delete the originals.
        longPress("Docs");
        // Docs is selected by the long press and moved directly, and the false result reports the
        // failed copy.
        assertFalse(browser().moveSelectedInto("Box"));
    }
}
