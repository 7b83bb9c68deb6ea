/*
 * Runs a tabbed file browser in one activity: the tabs, the browser bar's buttons and the
 * selection menu's items all go to one shared click listener, which acts on the fragment now
 * shown. Each tab's fragment is found again through a tag built from a prefix and the tab index,
 * so showTab, the storage receiver and the dialogs reach the same instance without keeping their
 * own references. Selection state is split between this screen (markMode, selectedFiles, the
 * header views) and the browser fragment, so updateSelectionCount or clearSelection must follow
 * any change the fragment makes to its selection. The clipboard vector is shared with its adapter,
 * and every change to it is followed by notifyDataSetChanged. Rename, delete and move-into-folder
 * run on AsyncTasks that mark the browser not ready, show a spinner that cannot be cancelled, and
 * reload or refresh the browser when they finish.
 */
package com.renlazo.speedboosterplus.filemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;
import com.renlazo.speedboosterplus.filemanager.utils.PreferenceStore;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

/**
 * The file manager. Its tabs share one container: storage home (0), internal storage (1), SD card
 * (2), USB storage (3) and the app store (4). A tab's fragment is made the first time it shows and
 * kept, hidden, while another tab shows. On the storage tabs a bar offers the search, the grid or
 * list view, hidden files, the sort order, reload and the four categories, new files and the
 * clipboard. A long press on a file starts mark mode, in which the selection header shows the
 * count; a long press on a selected file shows the actions on the selection. Copied and cut
 * selections wait in the clipboard's groups until pasted into the shown folder.
 */
public class FileManagerHomeScreen extends AppCompatActivity {

    /**
     * The tab index is appended to this prefix, so tab 2's fragment is added, and later looked up,
     * under the tag fileManagerTab2.
     */
    private static final String TAB_TAG = "fileManagerTab";

    /**
     * The sortKey values in the order of R.array.fm_sort_orders.
     */
    private static final int[] SORT_KEYS = {1, 1047, 2, 1034, 3, 2221};

    /**
     * Static, so every instance of this screen shares it. The storage receiver writes it directly
     * when the home fragment has no view to update.
     */
    private static boolean usbAvailable = false;

    /**
     * The shown tab's fragment.
     */
    Fragment currentFragment;
    /**
     * Always the index last passed to showTab. It starts at the home tab, which onCreate shows
     * first.
     */
    private int currentTab = 0;
    /**
     * Set by showSelectionHeader and cleared by resetHeaders. While it is set,
     * updateSelectionCount ends the selection as soon as the count reaches 0.
     */
    private boolean markMode = false;
    /**
     * Read by the adapters' thumbnail tasks on background threads.
     */
    private volatile boolean folderViewEnabled = false;
    /**
     * toClipboard reads it right after the browser's collectSelectedFiles call, and clearSelection
     * empties it. getSelectedFiles hands out this same vector.
     */
    private final Vector<File> selectedFiles = new Vector<File>();
    /**
     * The last search text, repeated when a search result list is reloaded.
     */
    private String lastSearch = null;

    /**
     * Ordered by tab index, so tabs[i] is tab i's view in showTab, markTab and the click listener.
     */
    private TextView[] tabs;
    private View browserBar;
    private View selectionHeader;
    private TextView selectionCountText;
    private EditText searchEditText;
    private CheckBox gridViewCheck;
    private CheckBox hiddenFilesCheck;
    /**
     * Holds the actions on the selection. It is hidden by resetHeaders, by a click on one of its
     * own children, and by a touch-down on the list.
     */
    private View longPressView;
    private View clipboardPanel;
    /**
     * The last popup made by showSelectionMenu, kept so that the next click anywhere can dismiss
     * it. It is null until the first popup opens.
     */
    private PopupWindow selectionMenu;
    /**
     * The adapter receives this same vector, so removals made here and in refreshClipboard appear
     * in the list once notifyDataSetChanged runs.
     */
    private final Vector<FileGroup> clipboard = new Vector<FileGroup>();
    private ClipboardAdapter clipboardAdapter;

    /**
     * One listener serves every clickable view of the screen and of the selection popup. Tabs are
     * matched by object, every other view by id.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A click on one of the long-press actions hides that action bar before the action
            // runs.
            if (view.getParent() == longPressView) {
                longPressView.setVisibility(View.GONE);
            }
            // Any click closes the selection popup, so an item in it acts once and the popup does
            // not stay open.
            if (selectionMenu != null) {
                selectionMenu.dismiss();
            }
            // A tab click returns here and never reaches the id switch below.
            for (int tab = 0; tab < tabs.length; tab++) {
                if (view == tabs[tab]) {
                    showTab(tab);
                    return;
                }
            }
            // Null unless a storage browser is shown. The bar buttons that use it are visible only
            // on tabs 1 to 3, as set in showTab.
            StorageBrowserFragment browser = currentFragment instanceof StorageBrowserFragment
                    ? (StorageBrowserFragment) currentFragment : null;
            switch (view.getId()) {
                case R.id.helpButton:
                    startActivity(new Intent(FileManagerHomeScreen.this, HelpScreenActivity.class));
                    break;
                case R.id.searchButton:
                    // The text is trimmed, so a query of only spaces starts no search and
                    // lastSearch keeps its old value.
                    String key = searchEditText.getText().toString().trim();
                    if (key.length() > 0) {
                        searchForThat(key);
                    }
                    break;
                case R.id.gridViewCheck:
                    // Saved under the same key that onCreate reads back into the check box, so the
                    // choice survives a restart. The reload then redraws the list.
                    PreferenceStore.putBoolean("folderTypeStoreKey", gridViewCheck.isChecked(),
                            FileManagerHomeScreen.this);
                    browser.reload();
                    break;
                case R.id.hiddenFilesCheck:
                    PreferenceStore.putBoolean("hiddenFilesKey", hiddenFilesCheck.isChecked(),
                            FileManagerHomeScreen.this);
                    browser.reload();
                    break;
                case R.id.sortButton:
                    showSortDialog();
                    break;
                case R.id.refreshButton:
                    browser.reload();
                    break;
                case R.id.musicButton:
                    browser.showMusic(FileManagerHomeScreen.this, currentTab);
                    // Recorded after the show call, so it holds the URL text the category just
                    // set. onBackPressed clears it again.
                    browser.setCurrentCategory(browser.getUrlText());
                    break;
                case R.id.imagesButton:
                    browser.showImages(FileManagerHomeScreen.this, currentTab);
                    browser.setCurrentCategory(browser.getUrlText());
                    break;
                case R.id.videosButton:
                    browser.showVideos(FileManagerHomeScreen.this, currentTab);
                    browser.setCurrentCategory(browser.getUrlText());
                    break;
                case R.id.documentsButton:
                    // Documents are looked up from the tab's storage root, through
                    // showAllDocuments, instead of a show call on the browser.
                    showAllDocuments(currentTab);
                    break;
                case R.id.selectionDoneButton:
                    clearSelection();
                    break;
                case R.id.selectionMoreButton:
                    showSelectionMenu(view);
                    break;
                case R.id.popSelectAll:
                    browser.selectAll();
                    updateSelectionCount();
                    break;
                // Deselecting everything brings the count to 0, so updateSelectionCount also ends
                // mark mode here.
                case R.id.unMarkAll:
                    browser.deselectAll();
                    updateSelectionCount();
                    break;
                case R.id.popSelectAllFiles:
                    browser.selectFiles();
                    updateSelectionCount();
                    break;
                case R.id.popSelectAllFolders:
                    browser.selectFolders();
                    updateSelectionCount();
                    break;
                case R.id.shareButtonPop:
                    browser.shareSelected();
                    break;
                case R.id.clipboardButton:
                    // Toggles the side panel. showTab hides it on any tab that has no browser.
                    clipboardPanel.setVisibility(clipboardPanel.getVisibility() == View.VISIBLE
                            ? View.GONE : View.VISIBLE);
                    break;
                case R.id.newButton:
                    showNewDialog();
                    break;
                case R.id.actionCopy:
                    // false makes a copy group and true a cut group; see toClipboard.
                    toClipboard(browser, false);
                    break;
                case R.id.actionCut:
                    toClipboard(browser, true);
                    break;
                case R.id.actionDelete:
                    showDeleteDialog(browser);
                    break;
                case R.id.actionRename:
                    showRenameDialog(browser);
                    break;
                case R.id.actionNewFolder:
                    // The name dialog reuses one layout, so the name field is found under
                    // zipPassword here just as in showNameDialog.
                    Dialog dialog = nameDialog(R.string.fileops_new_folder,
                            R.string.fileops_move_into_new_folder);
                    // This listener creates the folder and then moves the selection into it,
                    // whereas showNameDialog only creates a folder.
                    dialog.findViewById(R.id.ok).setOnClickListener(new NewFolderClickListener(
                            FileManagerHomeScreen.this,
                            (EditText) dialog.findViewById(R.id.zipPassword), dialog));
                    dialog.show();
                    break;
                case R.id.actionCompress:
                    showNameDialog(R.string.fileops_compress, R.string.fileops_zip_name);
                    break;
                case R.id.actionDetails:
                    browser.showDetails(null);
                    break;
            }
        }
    };

    /**
     * A volume mounted or removed: the home's USB block follows, and the SD card and USB tabs are
     * made again for their new roots.
     */
    private final BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Storage paths are read again first, so the rootOf calls below return the new roots.
            FileUtils.refreshStorage(context);
            // NO_VOLUME stands for a missing USB path; any other value means a USB volume is
            // present.
            boolean usb = !FileUtils.getUsbStoragePath().equals(FileUtils.NO_VOLUME);
            FragmentManager manager = getSupportFragmentManager();
            Fragment home = manager.findFragmentByTag(TAB_TAG + 0);
            // The home fragment can exist without a view; in that case only the static flag is
            // updated.
            if (home != null && home.getView() != null) {
                ((StorageHomeFragment) home).updateUsbStorage(usb);
            } else {
                setUsbAvailable(usb);
            }
            // Only the SD card tab and the USB tab are checked here; the internal storage tab is
            // left as it is.
            for (int tab = 2; tab <= 3; tab++) {
                Fragment browser = manager.findFragmentByTag(TAB_TAG + tab);
                // memoryPath is the root that createTab stored. A browser whose stored root
                // differs from the volume's current path is dropped.
                if (browser != null && !browser.getArguments().getSerializable("memoryPath")
                        .equals(new File(rootOf(tab)))) {
                    // commitNow frees the tag at once, so showTab finds nothing under it and
                    // builds a new fragment for the new root.
                    manager.beginTransaction().remove(browser).commitNow();
                    // Only the tab on show is rebuilt straight away; a hidden one is built again
                    // the next time it is shown.
                    if (currentTab == tab) {
                        showTab(tab);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_m_activity_home_screen);
        // FileUtils is set up and its paths are read before any tab is built, because createTab
        // and setUsbAvailable use those paths.
        FileUtils.initialize(this);
        FileUtils.refreshStorage(this);
        setUsbAvailable(!FileUtils.getUsbStoragePath().equals(FileUtils.NO_VOLUME));

        // The order of this array defines the tab indices, so changing it shifts every tab number
        // used by rootOf, createTab and onTabSwipe.
        tabs = new TextView[]{findViewById(R.id.tabHome), findViewById(R.id.tabInternal),
                findViewById(R.id.tabSdCard), findViewById(R.id.tabUsb), findViewById(R.id.tabStore)};
        browserBar = findViewById(R.id.browserBar);
        selectionHeader = findViewById(R.id.selectionHeader);
        selectionCountText = findViewById(R.id.selectionCountText);
        searchEditText = findViewById(R.id.searchEditText);
        gridViewCheck = findViewById(R.id.gridViewCheck);
        hiddenFilesCheck = findViewById(R.id.hiddenFilesCheck);
        longPressView = findViewById(R.id.longPressView);
        clipboardPanel = findViewById(R.id.clipboardPanel);
        clipboardAdapter = new ClipboardAdapter();
        ExpandableListView clipboardList = findViewById(R.id.clipboardListView);
        clipboardList.setAdapter(clipboardAdapter);
        // The adapter opens or closes each group as the group says, so a tap flips the group.
        clipboardList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int position, long id) {
                clipboard.get(position).setExpanded(!clipboard.get(position).isExpanded());
                clipboardAdapter.notifyDataSetChanged();
                // Returning true consumes the click, so the list's own expand step cannot undo the
                // flag just flipped.
                return true;
            }
        });
        // The check boxes start from the stored settings, so they match what the browser shows.
        gridViewCheck.setChecked(PreferenceStore.getBoolean("folderTypeStoreKey", this));
        hiddenFilesCheck.setChecked(PreferenceStore.getBoolean("hiddenFilesKey", this));
        for (TextView tab : tabs) {
            tab.setOnClickListener(clickListener);
        }
        // The popup's items are not in this list: they belong to the popup layout and get the
        // listener in showSelectionMenu.
        int[] buttons = {R.id.helpButton, R.id.searchButton, R.id.gridViewCheck,
                R.id.hiddenFilesCheck, R.id.sortButton, R.id.refreshButton, R.id.musicButton,
                R.id.imagesButton, R.id.videosButton, R.id.documentsButton,
                R.id.selectionDoneButton, R.id.selectionMoreButton, R.id.clipboardButton,
                R.id.newButton, R.id.actionCopy, R.id.actionCut, R.id.actionDelete,
                R.id.actionRename, R.id.actionNewFolder, R.id.actionCompress, R.id.actionDetails};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(clickListener);
        }

        // Mount, unmount and removal of a volume all reach storageReceiver. The file scheme is
        // needed because these broadcasts carry the volume's path as a file URI.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addDataScheme("file");
        // Registered here and unregistered in onDestroy, so the receiver stays registered for the
        // activity's whole life.
        registerReceiver(storageReceiver, filter);

        // The home tab is the only tab built up front; every other fragment is built on its first
        // showTab.
        showTab(0);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(storageReceiver);
        super.onDestroy();
    }

    /**
     * Back goes up the shown folder; a category goes back to the folder it was opened in. At the
     * top, or on the other tabs, the screen closes.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment instanceof StorageBrowserFragment) {
            StorageBrowserFragment browser = (StorageBrowserFragment) currentFragment;
            // Leaving a category view first lets backButton step back to the folder the category
            // was opened from.
            if (browser.isCategoryView()) {
                browser.setCurrentCategory("");
            }
            // true means the browser handled back itself; false, at the top folder, lets the
            // activity close.
            if (browser.backButton()) {
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Any index other than 1 or 2 yields the USB path, so only a storage tab index gives a
     * meaningful root.
     */
    private String rootOf(int tab) {
        if (tab == 1) {
            return FileUtils.getPrimaryStoragePath();
        } else if (tab == 2) {
            return FileUtils.getSecondaryStoragePath();
        }
        return FileUtils.getUsbStoragePath();
    }

    /**
     * The home and store tabs take no arguments. Each storage tab gets its root as memoryPath,
     * which the storage receiver compares against later.
     */
    private Fragment createTab(int tab) {
        if (tab == 0) {
            return new StorageHomeFragment();
        } else if (tab == 4) {
            return new AppStoreFragment();
        }
        Bundle arguments = new Bundle();
        arguments.putSerializable("memoryPath", new File(rootOf(tab)));
        StorageBrowserFragment browser = new StorageBrowserFragment();
        browser.setArguments(arguments);
        return browser;
    }

    /**
     * Shows the tab, making its fragment the first time. A storage tab shown again is reloaded, so
     * it follows the view, sort and hidden-file settings changed meanwhile.
     */
    void showTab(int tab) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment next = manager.findFragmentByTag(TAB_TAG + tab);
        boolean made = next == null;
        FragmentTransaction transaction = manager.beginTransaction();
        // Every other fragment is hidden in the same transaction, so only the chosen tab is
        // visible after the commit.
        for (Fragment fragment : manager.getFragments()) {
            if (fragment != next) {
                transaction.hide(fragment);
            }
        }
        if (made) {
            next = createTab(tab);
            transaction.add(R.id.fileManagerContainer, next, TAB_TAG + tab);
        } else {
            transaction.show(next);
        }
        // commitNow applies the transaction at once, so the reload and the header reset below act
        // on a fragment that is already attached.
        transaction.commitNow();
        currentFragment = next;
        currentTab = tab;
        // Changing tabs ends any selection and closes the long-press actions.
        resetHeaders();
        browserBar.setVisibility(tab >= 1 && tab <= 3 ? View.VISIBLE : View.GONE);
        // The clipboard panel stays visible only where paste has a folder to go into.
        if (!(next instanceof StorageBrowserFragment)) {
            clipboardPanel.setVisibility(View.GONE);
        }
        markTab(tab);
        // A browser built just now is not reloaded here; only one that is reused gets reloaded.
        if (!made && next instanceof StorageBrowserFragment) {
            ((StorageBrowserFragment) next).reload();
        }
    }

    private void markTab(int index) {
        for (int tab = 0; tab < tabs.length; tab++) {
            // Only the underline bit is set or cleared, so each tab keeps its other paint flags.
            int flags = tabs[tab].getPaintFlags();
            tabs[tab].setPaintFlags(tab == index ? flags | Paint.UNDERLINE_TEXT_FLAG
                    : flags & ~Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    private void showSortDialog() {
        // -1 leaves no item checked when the stored key is not one of SORT_KEYS.
        int checked = -1;
        int sortKey = PreferenceStore.getInt("sortKey", this);
        // SORT_KEYS[i] matches the i-th string of the array, so the dialog's which maps straight
        // to the key to store.
        for (int i = 0; i < SORT_KEYS.length; i++) {
            if (SORT_KEYS[i] == sortKey) {
                checked = i;
            }
        }
        new AlertDialog.Builder(this).setTitle(R.string.fm_sort_by)
                .setSingleChoiceItems(R.array.fm_sort_orders, checked,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                PreferenceStore.putInt("sortKey", SORT_KEYS[which],
                                        FileManagerHomeScreen.this);
                                ((StorageBrowserFragment) currentFragment).reload();
                            }
                        }).show();
    }

    /**
     * 11 goes to the next tab, 12 to the previous one.
     */
    public void onTabSwipe(int direction) {
        // Any value other than 11 counts as previous. For example, 11 on tab 4 gives 5 and 12 on
        // tab 0 gives -1; both fall outside 0 to 4, so nothing happens.
        int tab = direction == 11 ? currentTab + 1 : currentTab - 1;
        if (tab >= 0 && tab < tabs.length) {
            showTab(tab);
        }
    }

    /**
     * Underlines the storage tab whose root this is.
     */
    public void updateTabUnderline(String root) {
        // The first storage tab whose root equals the given path is underlined; when none matches,
        // the underline stays where it was.
        for (int tab = 1; tab <= 3; tab++) {
            if (rootOf(tab).equals(root)) {
                markTab(tab);
                return;
            }
        }
    }

    /**
     * 1 internal storage, 2 SD card, 3 USB storage; 0 storage home and 4 the app store.
     */
    public int getCurrentTab() {
        return currentTab;
    }

    public void showHomeFragment() {
        showTab(0);
    }

    /**
     * The documents anywhere on the tab's storage.
     */
    public void showAllDocuments(int tab) {
        StorageBrowserFragment browser = (StorageBrowserFragment) currentFragment;
        // Documents are searched from the tab's storage root, not from the folder on show.
        browser.showDocuments(this, rootOf(tab), tab);
        browser.setCurrentCategory(browser.getUrlText());
    }

    /**
     * Searches the shown list and everything under it; null repeats the last search.
     */
    public void searchForThat(String key) {
        // A null key keeps lastSearch, which is how a reload of a result list repeats its query.
        if (key != null) {
            lastSearch = key;
        }
        // No search runs before the first key is entered, or when the shown tab is not a storage
        // browser.
        if (lastSearch != null && currentFragment instanceof StorageBrowserFragment) {
            ((StorageBrowserFragment) currentFragment).setSearchMode(true);
            ((StorageBrowserFragment) currentFragment).searchForThat(lastSearch);
        }
    }

    public boolean isMarkMode() {
        return markMode;
    }

    /**
     * Starts mark mode, in which a tap selects a file rather than opening it.
     */
    public void showSelectionHeader() {
        // Counting before markMode is set means a count of 0 here does not end the selection
        // straight away.
        updateSelectionCount();
        markMode = true;
        selectionHeader.setVisibility(View.VISIBLE);
    }

    /**
     * A long press on a file already selected shows the actions on the selection.
     */
    public void showLongPressView() {
        showSelectionHeader();
        longPressView.setVisibility(View.VISIBLE);
    }

    /**
     * Every touch on the list. The actions follow the finger that showed them, within the list's
     * frame; the next touch on the list hides them.
     */
    public void handleLongPressTouch(MotionEvent event, int listTop) {
        if (longPressView.getVisibility() == View.VISIBLE) {
            // A touch-down on the list hides the actions; the later moves of that same gesture
            // drag them instead.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                longPressView.setVisibility(View.GONE);
            } else {
                // The actions' parent view serves as the frame that bounds them.
                View frame = (View) longPressView.getParent();
                int[] origin = new int[2];
                frame.getLocationInWindow(origin);
                // listTop is the list's top in the window and getY is relative to the list. For
                // example, a list top of 300, a touch at 150 and a frame top of 200 give a y of
                // 250 inside the frame.
                float y = listTop + event.getY() - origin[1];
                // Clamped to stay inside the frame. With a frame 800 high and actions 100 high, y
                // stays between 0 and 700.
                longPressView.setY(Math.max(0,
                        Math.min(y, frame.getHeight() - longPressView.getHeight())));
            }
        }
    }

    /**
     * In mark mode, a count that drops to 0 ends the selection as the Done button does.
     */
    public void updateSelectionCount() {
        StorageBrowserFragment browser = (StorageBrowserFragment) currentFragment;
        int selected = browser.getSelectedCount();
        // The string is formatted with the selected count first and the fragment's file count
        // second.
        selectionCountText.setText(getString(R.string.fm_selected_count,
                selected, browser.getFileCount()));
        if (markMode && selected == 0) {
            clearSelection();
        }
    }

    /**
     * Ends mark mode and hides the selection header and the actions. The clipboard drops what an
     * operation moved or deleted meanwhile.
     */
    public void resetHeaders() {
        markMode = false;
        selectionHeader.setVisibility(View.GONE);
        longPressView.setVisibility(View.GONE);
        // Each header reset also prunes the clipboard, so files moved, deleted or renamed by an
        // operation drop out of it.
        refreshClipboard();
    }

    public void clearSelection() {
        if (currentFragment instanceof StorageBrowserFragment) {
            ((StorageBrowserFragment) currentFragment).clearSelection();
        }
        selectedFiles.clear();
        resetHeaders();
    }

    private void showSelectionMenu(View anchor) {
        // A new popup view is inflated on each open, so no listener or visibility carries over
        // from an earlier popup.
        View menu = LayoutInflater.from(this).inflate(R.layout.file_m_popup_menu_more_more, null);
        int[] items = {R.id.popSelectAll, R.id.unMarkAll, R.id.popSelectAllFiles,
                R.id.popSelectAllFolders, R.id.shareButtonPop};
        for (int id : items) {
            // Each of the five items is made visible and routed to clickListener, which handles it
            // by id.
            menu.findViewById(id).setVisibility(View.VISIBLE);
            menu.findViewById(id).setOnClickListener(clickListener);
        }
        // Focusable, so a touch outside or back closes it.
        selectionMenu = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        selectionMenu.showAsDropDown(anchor);
    }

    /**
     * The selection becomes a clipboard group, all of it checked. A cut group is pinned and its
     * entries hidden: the paste moves them.
     */
    private void toClipboard(StorageBrowserFragment browser, boolean cut) {
        // The fragment gathers its selection into selectedFiles, which the loop below reads.
        browser.collectSelectedFiles();
        Vector<FileEntry> items = new Vector<FileEntry>();
        for (File file : selectedFiles) {
            FileEntry entry = new FileEntry();
            entry.setFile(file);
            entry.setChecked(true);
            // Cut entries are hidden and their group pinned; copied entries stay visible in an
            // unpinned group.
            entry.setHidden(cut);
            items.add(entry);
        }
        FileGroup group = new FileGroup();
        // The count is passed twice, once to choose the plural form and once as the format
        // argument.
        group.setName(getResources().getQuantityString(R.plurals.fileops_group_name,
                items.size(), items.size()));
        group.setItems(items);
        group.setPinned(cut);
        group.setSelected(true);
        group.setExpanded(true);
        clipboard.add(group);
        clipboardPanel.setVisibility(View.VISIBLE);
        // Copying or cutting ends the selection; the files now wait in the clipboard rather than
        // in selectedFiles.
        clearSelection();
    }

    /**
     * Drops the clipboard's entries whose file is gone, as after a move, and the groups left
     * empty.
     */
    private void refreshClipboard() {
        // Groups are walked from the end, so removing group g does not shift the groups still to
        // visit.
        for (int g = clipboard.size() - 1; g >= 0; g--) {
            // The iterator's remove lets the entry vector shrink while it is being walked.
            Iterator<FileEntry> entries = clipboard.get(g).getItems().iterator();
            while (entries.hasNext()) {
                if (!entries.next().getFile().exists()) {
                    entries.remove();
                }
            }
            // For example, a cut group whose three files were all pasted elsewhere loses every
            // entry here, and then the group itself is removed.
            if (clipboard.get(g).getItems().isEmpty()) {
                clipboard.remove(g);
            }
        }
        clipboardAdapter.notifyDataSetChanged();
    }

    /**
     * The clipboard's side list: the clear button drops a group, and paste copies (987) or moves
     * (765) its checked entries into the shown folder.
     */
    private class ClipboardAdapter extends ClipboardExpandableAdapter {

        ClipboardAdapter() {
            // The adapter gets the screen's shared clipboard vector and the screen width in
            // pixels.
            super(FileManagerHomeScreen.this, clipboard,
                    getResources().getDisplayMetrics().widthPixels);
        }

        @Override
        protected void onGroupAction(FileGroup group) {
            // Dropping a group only removes it from the clipboard; no files are touched.
            clipboard.remove(group);
            notifyDataSetChanged();
        }

        @Override
        protected void onItemAction(FileGroup group, int action) {
            // Unchecked entries stay in the group and are left out of the paste.
            Vector<FileEntry> entries = new Vector<FileEntry>();
            for (FileEntry entry : group.getItems()) {
                if (entry.isChecked()) {
                    entries.add(entry);
                }
            }
            ((StorageBrowserFragment) currentFragment).paste(entries, action);
        }
    }

    /**
     * Each dialog is full-screen, translucent and untitled, and its cancle button dismisses it;
     * each caller attaches its own OK handler.
     */
    private Dialog dialog(int layout) {
        final Dialog dialog = new Dialog(this,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(layout);
        dialog.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * The dialog with one name field; its OK button is left to the caller.
     */
    private Dialog nameDialog(int header, int message) {
        Dialog dialog = dialog(R.layout.file_m_dialog_zip_password);
        ((TextView) dialog.findViewById(R.id.dialogZipHeaderText)).setText(header);
        ((TextView) dialog.findViewById(R.id.dialogZipMidText)).setText(message);
        return dialog;
    }

    private void showNewDialog() {
        CharSequence[] kinds = {getString(R.string.fileops_new_folder),
                getString(R.string.fileops_new_file)};
        new AlertDialog.Builder(this).setTitle(R.string.fileops_new)
                .setItems(kinds, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which 0 is the first item, the new folder; any other value means a new
                        // file.
                        showNameDialog(which == 0 ? R.string.fileops_new_folder
                                : R.string.fileops_new_file, R.string.fileops_enter_name);
                    }
                }).show();
    }

    /**
     * Asks for the name of a new folder, a new file (kind fileops_new_folder or fileops_new_file)
     * or the zip of the selection (fileops_compress). A blank name does nothing; a name in use is
     * refused.
     */
    private void showNameDialog(final int kind, int message) {
        final Dialog dialog = nameDialog(kind, message);
        final EditText field = dialog.findViewById(R.id.zipPassword);
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StorageBrowserFragment browser = (StorageBrowserFragment) currentFragment;
                String name = field.getText().toString().trim();
                // A trimmed blank name keeps the dialog open and shows no message.
                if (name.equals("")) {
                    return;
                }
                boolean zip = kind == R.string.fileops_compress;
                // A zip name is checked with zipExists and any other name with fileExists, before
                // anything is created.
                if (zip ? browser.zipExists(name) : browser.fileExists(name)) {
                    Toast.makeText(FileManagerHomeScreen.this, R.string.already_exist,
                            Toast.LENGTH_SHORT).show();
                } else if (zip) {
                    // The dialog closes before compressSelected runs, and no reload follows here.
                    dialog.dismiss();
                    browser.compressSelected(name);
                } else if (kind == R.string.fileops_new_folder ? browser.createFolder(name)
                        : browser.createFile(name)) {
                    dialog.dismiss();
                    browser.reloadCurrent();
                } else {
                    Toast.makeText(FileManagerHomeScreen.this, R.string.error,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    /**
     * The name field starts with the first selected entry's name, without a file's extension; a
     * blank extension keeps each file's own.
     */
    private void showRenameDialog(StorageBrowserFragment browser) {
        Dialog dialog = dialog(R.layout.file_m_dialog_rename);
        EditText name = dialog.findViewById(R.id.renameName);
        // Only the first selected entry fills the field, however many are selected.
        for (FileEntry2 entry : browser.getFiles()) {
            if (entry.isSelected()) {
                String text = entry.getFile().getName();
                int dot = text.lastIndexOf('.');
                // dot > 0 keeps a name with only a leading dot, such as .nomedia, whole, and
                // folders always keep their full name. For example, report.pdf becomes report.
                boolean hasExtension = dot > 0 && !entry.getFile().isDirectory();
                name.setText(hasExtension ? text.substring(0, dot) : text);
                break;
            }
        }
        dialog.findViewById(R.id.ok).setOnClickListener(new RenameClickListener(this, name,
                dialog, (EditText) dialog.findViewById(R.id.renameExtension)));
        dialog.show();
    }

    /**
     * After the confirmation the selection is deleted in the background and the list reloads.
     */
    private void showDeleteDialog(final StorageBrowserFragment browser) {
        final Dialog dialog = dialog(R.layout.file_m_dialog_delete);
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog closes before the task starts, so the progress spinner
                // takes its place.
                dialog.dismiss();
                new AsyncTask<Void, Void, Boolean>() {
                    ProgressDialog progress;

                    @Override
                    protected void onPreExecute() {
                        // The browser is marked not ready before the delete begins, and the
                        // spinner cannot be cancelled while the delete runs.
                        browser.setReady(false);
                        progress = ProgressDialog.show(FileManagerHomeScreen.this, null,
                                getString(R.string.deleting_files), true, false);
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Runs off the main thread; only deleteSelected's result is passed back to
                        // onPostExecute.
                        return browser.deleteSelected();
                    }

                    @Override
                    protected void onPostExecute(Boolean deleted) {
                        progress.dismiss();
                        Toast.makeText(FileManagerHomeScreen.this, deleted ? R.string.files_deleted
                                : R.string.operation_not_completed, Toast.LENGTH_SHORT).show();
                        // Whatever the result, the selection ends and the folder reloads, so any
                        // files that were not deleted are shown again.
                        clearSelection();
                        browser.reloadCurrent();
                    }
                }.execute();
            }
        });
        dialog.show();
    }

    /**
     * The files taken for the clipboard.
     */
    public Vector<File> getSelectedFiles() {
        // Returns the field itself, so changes made through it are seen by toClipboard and wiped
        // by clearSelection.
        return selectedFiles;
    }

    public void setFolderViewEnabled(boolean enabled) {
        // Written on the main thread and read by the thumbnail tasks; the field is volatile, so
        // those threads see each new value.
        folderViewEnabled = enabled;
    }

    public boolean isFolderViewEnabled() {
        return folderViewEnabled;
    }

    /**
     * The thumbnail tasks draw only while this screen stays open.
     */
    public boolean isBackAllowed() {
        return !isFinishing();
    }

    /**
     * Uses the same test as isBackAllowed: true until the activity begins finishing.
     */
    public boolean isReadyToExit() {
        return !isFinishing();
    }

    public static void setUsbAvailable(boolean available) {
        usbAvailable = available;
    }

    public static boolean isUsbAvailable() {
        return usbAvailable;
    }

    /**
     * Creates the folder named in the dialog, then hands the move of the selection to
     * MoveIntoFolderTask, which reads the same field again.
     */
    static class NewFolderClickListener
        implements View.OnClickListener
    {
        final FileManagerHomeScreen homeScreen;
        final EditText nameInput;
        final Dialog dialog;

        NewFolderClickListener(FileManagerHomeScreen homeScreen, EditText nameInput, Dialog dialog)
        {
            this.homeScreen = homeScreen;
            this.nameInput = nameInput;
            this.dialog = dialog;
        }

        public void onClick(View view)
        {
            // A blank name does nothing. A name already in use shows already_exist and leaves the
            // dialog open.
            if (!("" + nameInput.getText()).trim().equals(""))
                if (((StorageBrowserFragment)homeScreen.currentFragment).fileExists(("" + nameInput.getText()).trim()))
                    Toast.makeText(homeScreen.getApplicationContext(), homeScreen.getResources().getString(R.string.already_exist), Toast.LENGTH_SHORT).show();
                else if (((StorageBrowserFragment)homeScreen.currentFragment).createFolder(("" + nameInput.getText()).trim())) {
                    // The dialog closes only once the folder exists; its field is still read by
                    // the task.
                    dialog.dismiss();
                    new MoveIntoFolderTask(this).execute();
                    return;
                } else {
                    Toast.makeText(homeScreen.getApplicationContext(), homeScreen.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }

    /**
     * Moves the selection into the new folder behind a spinner, then resets the headers and
     * redraws the current list.
     */
    static class MoveIntoFolderTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog dialog;
        final NewFolderClickListener listener;

        MoveIntoFolderTask(NewFolderClickListener listener) {
            this.listener = listener;
        }

        protected Boolean doInBackground(Void... params) {
            // The name is read from the field again and trimmed the same way as when the folder
            // was created, so both steps use one name.
            return ((StorageBrowserFragment)listener.homeScreen.currentFragment).moveSelectedInto(("" + listener.nameInput.getText()).trim());
        }

        protected void onPostExecute(Boolean moved) {
            dialog.dismiss();
            if (moved) {
                Toast.makeText(listener.homeScreen.getApplicationContext(), listener.homeScreen.getResources().getString(R.string.files_merged), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(listener.homeScreen.getApplicationContext(), listener.homeScreen.getResources().getString(R.string.operation_not_completed), Toast.LENGTH_SHORT).show();
            }
            // resetHeaders also prunes clipboard entries whose files were moved.
            listener.homeScreen.resetHeaders();
            ((StorageBrowserFragment)listener.homeScreen.currentFragment).refreshPath();
            ((StorageBrowserFragment)listener.homeScreen.currentFragment).refreshList(((StorageBrowserFragment)listener.homeScreen.currentFragment).getFiles());
        }

        protected void onPreExecute() {
            // onPreExecute runs before doInBackground, so the spinner already exists when
            // onPostExecute dismisses it.
            super.onPreExecute();
            ((StorageBrowserFragment)listener.homeScreen.currentFragment).setReady(false);
            dialog = new ProgressDialog(listener.homeScreen);
            dialog.setMessage(listener.homeScreen.getResources().getString(R.string.merging_files));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Click handler for the rename dialog, whose fields hold the new name and the new extension.
     */
    static class RenameClickListener
        implements View.OnClickListener
    {
        final FileManagerHomeScreen homeScreen;
        final EditText nameInput;
        final Dialog dialog;
        final EditText extensionInput;

        RenameClickListener(FileManagerHomeScreen homeScreen, EditText nameInput, Dialog dialog, EditText extensionInput)
        {
            this.homeScreen = homeScreen;
            this.nameInput = nameInput;
            this.dialog = dialog;
            this.extensionInput = extensionInput;
        }

        /**
         * A blank name leaves the dialog open; otherwise the dialog closes and RenameTask reads
         * both fields.
         */
        public void onClick(View view)
        {
            String str = ("" + nameInput.getText()).trim();
            if (str.equals(""))
                return;
            dialog.dismiss();
            new RenameTask(this).execute();
        }
    }

    /**
     * Renames the selection off the main thread. Per showRenameDialog, a blank extension keeps
     * each file's own extension.
     */
    static class RenameTask extends AsyncTask<Void, Void, Boolean>
    {
        ProgressDialog dialog;
        final RenameClickListener listener;

        RenameTask(RenameClickListener listener)
        {
            this.listener = listener;
        }

        protected Boolean doInBackground(Void... params)
        {
            // Both the name and the extension are trimmed before they are passed on.
            return ((StorageBrowserFragment)listener.homeScreen.currentFragment).renameSelected(("" + listener.nameInput.getText()).trim(), ("" + listener.extensionInput.getText()).trim());
        }

        protected void onPostExecute(Boolean renamed)
        {
            dialog.dismiss();
            if (renamed)
            {
                Toast.makeText(listener.homeScreen.getApplicationContext(), listener.homeScreen.getResources().getString(R.string.files_renamed), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(listener.homeScreen.getApplicationContext(), listener.homeScreen.getResources().getString(R.string.operation_failed), Toast.LENGTH_SHORT).show();
            }
            // clearSelection also prunes the clipboard, dropping entries whose old paths no longer
            // exist after the rename.
            listener.homeScreen.clearSelection();
            ((StorageBrowserFragment)listener.homeScreen.currentFragment).reloadCurrent();
        }

        protected void onPreExecute()
        {
            // The browser is marked not ready and an uncancellable spinner is shown before the
            // rename starts.
            super.onPreExecute();
            ((StorageBrowserFragment)listener.homeScreen.currentFragment).setReady(false);
            dialog = new ProgressDialog(listener.homeScreen);
            dialog.setMessage(listener.homeScreen.getResources().getString(R.string.renaming_files));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
