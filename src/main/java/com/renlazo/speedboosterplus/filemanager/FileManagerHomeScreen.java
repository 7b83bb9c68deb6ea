package com.renlazo.speedboosterplus.filemanager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;
import com.renlazo.speedboosterplus.filemanager.utils.PreferenceStore;

import java.io.File;
import java.util.Vector;

/**
 * The file manager. Its tabs share one container: storage home (0), internal storage (1), SD card
 * (2), USB storage (3) and the app store (4). A tab's fragment is made the first time it shows and
 * kept, hidden, while another tab shows. On the storage tabs a bar offers the search, the grid or
 * list view, hidden files, the sort order, reload and the four categories. A long press on a file
 * starts mark mode, in which the selection header shows the count.
 */
public class FileManagerHomeScreen extends AppCompatActivity {

    private static final String TAB_TAG = "fileManagerTab";

    /**
     * The sortKey values in the order of R.array.fm_sort_orders.
     */
    private static final int[] SORT_KEYS = {1, 1047, 2, 1034, 3, 2221};

    private static boolean usbAvailable = false;

    /**
     * The shown tab's fragment.
     */
    Fragment currentFragment;
    private int currentTab = 0;
    private boolean markMode = false;
    /**
     * Read by the adapters' thumbnail tasks on background threads.
     */
    private volatile boolean folderViewEnabled = false;
    private final Vector<File> selectedFiles = new Vector<File>();
    /**
     * The last search text, repeated when a search result list is reloaded.
     */
    private String lastSearch = null;

    private TextView[] tabs;
    private View browserBar;
    private View selectionHeader;
    private TextView selectionCountText;
    private EditText searchEditText;
    private CheckBox gridViewCheck;
    private CheckBox hiddenFilesCheck;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (int tab = 0; tab < tabs.length; tab++) {
                if (view == tabs[tab]) {
                    showTab(tab);
                    return;
                }
            }
            StorageBrowserFragment browser = currentFragment instanceof StorageBrowserFragment
                    ? (StorageBrowserFragment) currentFragment : null;
            switch (view.getId()) {
                case R.id.helpButton:
                    startActivity(new Intent(FileManagerHomeScreen.this, HelpScreenActivity.class));
                    break;
                case R.id.searchButton:
                    String key = searchEditText.getText().toString().trim();
                    if (key.length() > 0) {
                        searchForThat(key);
                    }
                    break;
                case R.id.gridViewCheck:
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
                    showAllDocuments(currentTab);
                    break;
                case R.id.selectionDoneButton:
                    clearSelection();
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
            FileUtils.refreshStorage(context);
            boolean usb = !FileUtils.getUsbStoragePath().equals(FileUtils.NO_VOLUME);
            FragmentManager manager = getSupportFragmentManager();
            Fragment home = manager.findFragmentByTag(TAB_TAG + 0);
            if (home != null && home.getView() != null) {
                ((StorageHomeFragment) home).updateUsbStorage(usb);
            } else {
                setUsbAvailable(usb);
            }
            for (int tab = 2; tab <= 3; tab++) {
                Fragment browser = manager.findFragmentByTag(TAB_TAG + tab);
                if (browser != null && !browser.getArguments().getSerializable("memoryPath")
                        .equals(new File(rootOf(tab)))) {
                    manager.beginTransaction().remove(browser).commitNow();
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
        FileUtils.initialize(this);
        FileUtils.refreshStorage(this);
        setUsbAvailable(!FileUtils.getUsbStoragePath().equals(FileUtils.NO_VOLUME));

        tabs = new TextView[]{findViewById(R.id.tabHome), findViewById(R.id.tabInternal),
                findViewById(R.id.tabSdCard), findViewById(R.id.tabUsb), findViewById(R.id.tabStore)};
        browserBar = findViewById(R.id.browserBar);
        selectionHeader = findViewById(R.id.selectionHeader);
        selectionCountText = findViewById(R.id.selectionCountText);
        searchEditText = findViewById(R.id.searchEditText);
        gridViewCheck = findViewById(R.id.gridViewCheck);
        hiddenFilesCheck = findViewById(R.id.hiddenFilesCheck);
        gridViewCheck.setChecked(PreferenceStore.getBoolean("folderTypeStoreKey", this));
        hiddenFilesCheck.setChecked(PreferenceStore.getBoolean("hiddenFilesKey", this));
        for (TextView tab : tabs) {
            tab.setOnClickListener(clickListener);
        }
        int[] buttons = {R.id.helpButton, R.id.searchButton, R.id.gridViewCheck,
                R.id.hiddenFilesCheck, R.id.sortButton, R.id.refreshButton, R.id.musicButton,
                R.id.imagesButton, R.id.videosButton, R.id.documentsButton,
                R.id.selectionDoneButton};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(clickListener);
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addDataScheme("file");
        registerReceiver(storageReceiver, filter);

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
            if (browser.isCategoryView()) {
                browser.setCurrentCategory("");
            }
            if (browser.backButton()) {
                return;
            }
        }
        super.onBackPressed();
    }

    private String rootOf(int tab) {
        if (tab == 1) {
            return FileUtils.getPrimaryStoragePath();
        } else if (tab == 2) {
            return FileUtils.getSecondaryStoragePath();
        }
        return FileUtils.getUsbStoragePath();
    }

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
        transaction.commitNow();
        currentFragment = next;
        currentTab = tab;
        resetHeaders();
        browserBar.setVisibility(tab >= 1 && tab <= 3 ? View.VISIBLE : View.GONE);
        markTab(tab);
        if (!made && next instanceof StorageBrowserFragment) {
            ((StorageBrowserFragment) next).reload();
        }
    }

    private void markTab(int index) {
        for (int tab = 0; tab < tabs.length; tab++) {
            int flags = tabs[tab].getPaintFlags();
            tabs[tab].setPaintFlags(tab == index ? flags | Paint.UNDERLINE_TEXT_FLAG
                    : flags & ~Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    private void showSortDialog() {
        int checked = -1;
        int sortKey = PreferenceStore.getInt("sortKey", this);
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
        int tab = direction == 11 ? currentTab + 1 : currentTab - 1;
        if (tab >= 0 && tab < tabs.length) {
            showTab(tab);
        }
    }

    /**
     * Underlines the storage tab whose root this is.
     */
    public void updateTabUnderline(String root) {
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
        browser.showDocuments(this, rootOf(tab), tab);
        browser.setCurrentCategory(browser.getUrlText());
    }

    /**
     * Searches the shown list and everything under it; null repeats the last search.
     */
    public void searchForThat(String key) {
        if (key != null) {
            lastSearch = key;
        }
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
        markMode = true;
        selectionHeader.setVisibility(View.VISIBLE);
        updateSelectionCount();
    }

    /**
     * A long press on a file already selected keeps the selection and its header.
     */
    public void showLongPressView() {
        showSelectionHeader();
    }

    /**
     * Every touch on the list; nothing follows the finger while no long-press view is up.
     */
    public void handleLongPressTouch(MotionEvent event, int listTop) {
    }

    public void updateSelectionCount() {
        StorageBrowserFragment browser = (StorageBrowserFragment) currentFragment;
        selectionCountText.setText(getString(R.string.fm_selected_count,
                browser.getSelectedCount(), browser.getFileCount()));
    }

    /**
     * Ends mark mode and hides the selection header.
     */
    public void resetHeaders() {
        markMode = false;
        selectionHeader.setVisibility(View.GONE);
    }

    public void clearSelection() {
        if (currentFragment instanceof StorageBrowserFragment) {
            ((StorageBrowserFragment) currentFragment).clearSelection();
        }
        selectedFiles.clear();
        resetHeaders();
    }

    /**
     * The files taken for the clipboard.
     */
    public Vector<File> getSelectedFiles() {
        return selectedFiles;
    }

    public void setFolderViewEnabled(boolean enabled) {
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

    public boolean isReadyToExit() {
        return !isFinishing();
    }

    public static void setUsbAvailable(boolean available) {
        usbAvailable = available;
    }

    public static boolean isUsbAvailable() {
        return usbAvailable;
    }
}
