/*
 * Manages apps on three swipeable pages: installed user apps, APK backups in a configured folder,
 * and APK files found anywhere on storage. Selecting a pager page reloads that page's list on
 * demand, and the tab strip and pager keep each other in sync. The page lists hold entry objects
 * whose selected flags are shared by the adapters, the action buttons (backup, uninstall, install,
 * delete, share, select all, clear) and the back key. Uninstall and install run as chains of
 * confirmation dialogs, one entry per dialog. Writes to an external SD card go through a
 * document-tree URI kept in preferences, asked for with a picker, and finishing shows a loaded
 * interstitial ad first.
 */
package com.renlazo.speedboosterplus.filemanager.applications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.ViewPager;

import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.AppEntry;
import com.renlazo.speedboosterplus.filemanager.FileEntry2;
import com.renlazo.speedboosterplus.filemanager.utils.AdController;
import com.renlazo.speedboosterplus.filemanager.utils.DocumentFileUtils;
import com.renlazo.speedboosterplus.filemanager.utils.ExtStorageUtils;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;
import com.renlazo.speedboosterplus.filemanager.utils.PreferenceStore;
import com.renlazo.speedboosterplus.filemanager.storage_analyzer.CustomFillingCircleView;
import com.renlazo.speedboosterplus.filemanager.views.CustomImageViewForGridList;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Holds the three page views, their ListViews and data vectors, and the storage state that decides
 * whether files are written directly or through the document API.
 */
public class NewAppManagementScreenActivity extends Activity implements AdController{

    /**
     * Action bar of the All Apps page. It is shown when a grid selection starts and hidden on
     * reload, clear, delete and back.
     */
    private LinearLayout bottomLayout = null;
    private TextView allAppsHeader = null;
    private TextView installedAppsHeader = null;
    private TextView backupAppsHeader = null;
    private CustomFillingCircleView fillingCircleView = null;
    private LinearLayout contentContainer = null;
    private ViewPager viewPager = null;
    /**
     * Built in onCreate. Its setSelectedTabOnPager override moves the pager, and the pager
     * listener calls setSelectedTab back, so a tap and a swipe end in the same state.
     */
    private TabSelector tabSelector = null;
    private View installedAppsView = null;
    private View backupAppsView = null;
    private View allAppsView = null;
    /**
     * Starts as an empty vector so the selection helpers can iterate it before the first load
     * ends. loadInstalledApps replaces it as a whole.
     */
    private Vector<AppEntry> installedApps = new Vector<AppEntry>();
    /**
     * Stays null until loadBackupApps runs, which happens on selecting page 1 or after a delete
     * there.
     */
    private Vector<FileEntry2> backupApps = null;
    /**
     * Assigned inside loadAllApps' background task, then read by the grid adapter built in
     * onPostExecute.
     */
    private Vector<FileEntry2> allApps = null;

    /**
     * Read from the "appsBackupFolder" preference in onCreate. Backups are written here and page 1
     * lists it.
     */
    private String backupFolder = "";
    private ListView installedAppsList = null;
    private ListView backupAppsList = null;
    private ListView allAppsList = null;
    /**
     * Display size in pixels, used as the layout size of each inflated page view.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Set to true by checkSdCardAccess when a storage root is on the external card. From then on,
     * mkdirs and file writes go through DocumentFileUtils instead of java.io.
     */
    private boolean usingSdCard = false;
    /**
     * Path whose card access is being requested. onActivityResult checks the picked tree against
     * it and reopens the dialog with it on failure.
     */
    private String pendingSdPath = "";
    /**
     * Zero means the total has not been summed yet, so updateInstalledAppsView recomputes it only
     * in that state. A reload from a tab switch keeps the earlier total, and only the uninstall
     * finish dialog resets it.
     */
    private long totalInstalledSize = 0;
    private TextView allAppsEmptyView = null;
    private TextView installedAppsEmptyView = null;
    private TextView backupAppsEmptyView = null;
    /**
     * Set in onCreate before any loader runs. Every label, archive and app-info lookup here goes
     * through it.
     */
    private PackageManager packageManager = null;

    
    /**
     * Wraps the file in a content URI from the app's FileProvider and hands it to whatever
     * activity handles ACTION_VIEW, granting read and write access to that URI. When nothing can
     * handle it, a toast is shown instead of letting the exception escape.
     */
    private void openFile(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // getUriForFile throws IllegalArgumentException for a file outside the paths configured
        // for this provider authority.
        Uri apkURI = FileProvider.getUriForFile(this, "com.renlazo.speedboosterplus.com.renlazo.speedboosterplus.provider", file);
        intent.setData(apkURI);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getResources().getString(R.string.no_handler_for_this_file), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Acts only when the path lies on the external SD card. It marks usingSdCard before any
     * permission check, so the flag stays true even while access is still missing. A missing
     * stored tree URI, or one that no longer grants access to this path, opens the access dialog.
     */
    private void checkSdCardAccess(String path) {
        if(ExtStorageUtils.isOnExtSdCard(this, new File(path))) {
            usingSdCard = true;
            String uriVal = PreferenceStore.getString("keyUriExtSdCard", this);
    		// An empty stored value means no tree URI has been saved yet.
    		if(uriVal.equals("")) {
                //Access is not granted so ask from user
                showSdCardDialog(path);
            } else {
                //Check is permission is still there?
    			boolean hasAccess = DocumentFileUtils.checkTreeUriAccess(this, new File(path), uriVal);
                // A stored URI can lose its grant or belong to a different tree than the one
                // holding this path.
                if(hasAccess == false) {
                    //No permission for this location
                    showSdCardDialog(path);
                }
            }
        }
    }

    /**
     * Treats both preinstalled apps and updated preinstalled apps as system apps.
     * loadInstalledApps uses this to keep user-installed apps only.
     */
    private boolean isSystemApp(ApplicationInfo appInfo) {
        return ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
                (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
    }
    /**
     * Walks the selection through dialog callbacks rather than a loop. Each Yes starts the system
     * uninstall screen and then moves on to the next index; No only dismisses, which ends the
     * chain without the finish dialog. Example with [A, this app, B]: index 0 asks about A, Yes
     * leads to index 1, which is skipped silently, index 2 asks about B, and Yes leads to index 3,
     * which shows FINISH.
     */
    private void uninstallFrom(final Vector<AppEntry> apps, final int index) {
        if(index < apps.size()) {
            if(apps.get(index).getAppInfo().packageName.equals(getApplicationInfo().packageName)) {
                   // This app's own package is never offered for uninstall; the walk simply
                   // continues.
                   uninstallFrom(apps, index+1);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                .setTitle("UNINSTALL")
                .setMessage("Confirm to uninstall " + packageManager.getApplicationLabel(apps.get(index).getAppInfo()) + " ?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_DELETE);
                        // startActivity returns at once, so the next confirmation dialog is built
                        // while the system uninstall screen is still open.
                        intent.setData(Uri.parse("package:" + apps.get(index).getAppInfo().packageName));
                        startActivity(intent);
                        uninstallFrom(apps, index+1);
                    }
                })
                .setNegativeButton("No", null)
                .show();
            }
        } else {
            //All job finished show msg
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
            .setTitle("FINISH")
            .setMessage(getResources().getString(R.string.uninstall_finished))
            .setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Resetting the total makes updateInstalledAppsView sum the sizes again,
                    // leaving out the apps that were removed.
                    totalInstalledSize = 0;
                    loadInstalledApps();
                }
            })
            .show();
        }
    }
    /**
     * Shows a full-screen, non-cancelable hint. Select opens the document-tree picker with request
     * code 546, which onActivityResult handles. Cancel finishes the whole activity instead of
     * going on without card access.
     */
    private void showSdCardDialog(String path) {
        // Kept so onActivityResult can validate the result against this path and call this method
        // again after a wrong pick.
        pendingSdPath = path;
    	final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.file_m_dialog_hint_sd_select);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog;
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		Button cancel = (Button) dialog.findViewById(R.id.cancle);
		Button select = (Button) dialog.findViewById(R.id.select);
		select.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
	            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
	            startActivityForResult(intent, 546);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		
		dialog.show();
    }
    /**
     * Same dialog-chained walk as uninstallFrom. getPackageArchiveInfo returns null for a file it
     * cannot parse, and such files, like APKs of this app itself, are skipped without a dialog.
     * Example with [broken.apk, game.apk]: index 0 is skipped, index 1 asks about game.apk, Yes
     * opens it and moves to index 2, which shows FINISH; No ends the chain.
     */
    private void installFrom(final Vector<FileEntry2> backupApps, final int index) {
        if(index < backupApps.size()) {
            // Flags of 0 are enough here, since only the package name is read.
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(backupApps.get(index).getFile().getAbsolutePath(), 0);
            if(packageInfo != null && !packageInfo.applicationInfo.packageName.equals(getApplicationInfo().packageName)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                .setTitle("INSTALL")
                .setMessage("Install " + backupApps.get(index).getFile().getName() + " ?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the APK through its content URI so the system installer can read
                        // it.
                        openFile(backupApps.get(index).getFile());
                        installFrom(backupApps, index+1);
                    }
                })
                .setNegativeButton("No", null)
                .show();
            } else {
                //No install for this app
                installFrom(backupApps, index+1);
            }
        } else {
            //All job finished show msg
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
            .setTitle("FINISH")
            .setMessage(getResources().getString(R.string.install_finished))
            .setPositiveButton("Ok", null)
            .setCancelable(false)
            .show();
        }
    }
    /**
     * Keeps the banner hidden until an ad has loaded, so no empty slot is shown. If loading fails,
     * it stays hidden.
     */
    private void setupBannerAd() {
        final AdView adView = (AdView) findViewById(R.id.adView);
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }
    private InterstitialAd interstitialAd;
    /**
     * Loads one interstitial in onCreate. showInterstitialAd shows it only once isLoaded reports
     * true.
     */
    private void setupInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ADMOB_INTERSTITIAL_ID));
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
    }

    /**
     * Builds a new list of the installed apps in the background, then puts it in installedApps and
     * refreshes the list on the UI thread. The field gets a new Vector each time, so selection
     * states are dropped on every reload, including every switch to tab 0.
     */
    @SuppressLint("NewApi")
    private void loadInstalledApps() {
        new AsyncTask<Void, Void, Long>() {
            // Entries are collected in the task's own vector and swapped into installedApps only
            // in onPostExecute, so the UI thread never sees a half-built list.
            Vector<AppEntry> apps = new Vector<AppEntry>();
            @Override
            protected Long doInBackground(Void... params) {
                List<ApplicationInfo> list = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                for (ApplicationInfo applicationInfo : list) {
                    if(!isSystemApp(applicationInfo)) {
                        // compareWith orders entries by their visible label, ignoring case; for
                        // example "alpha" comes before "Beta".
                        AppEntry temp = new AppEntry(){

                            @Override
                            public int compareWith(AppEntry another) {
                                String name1 = packageManager.getApplicationLabel(getAppInfo()).toString();
                                String name2 = packageManager.getApplicationLabel(another.getAppInfo()).toString();
                                return name1.compareToIgnoreCase(name2);
                            }

                        };
                        temp.setAppInfo(applicationInfo);
                        apps.add(temp);
                    }
                }
                // Sorting runs here on the background thread, before the list is published.
                Collections.sort(apps);
                // The result is not used; onPostExecute only swaps the list in.
                return 0L;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // While this overlay is visible, onBackPressed ignores the back key.
                fillingCircleView.setVisibility(View.VISIBLE);
                fillingCircleView.startProgress(null);
            }
            @Override
            protected void onPostExecute(Long result) {
                fillingCircleView.stopProgress();
                fillingCircleView.setVisibility(View.GONE);
                installedApps = apps;
                updateInstalledAppsView();
            }
        }.execute();
    }
    /**
     * Called from loadInstalledApps' onPostExecute, so it runs on the UI thread. For each entry it
     * looks up the app again, uses the length of its public APK as the entry's sort value, and on
     * the first pass adds it to totalInstalledSize. It then installs a new InstalledAppsAdapter.
     * Example: two apps of 10 MB and 5 MB give a total of 15 MB in the header.
     */
    private void updateInstalledAppsView() {
        // The first branch sums sizes into the header; the else branch only refreshes the
        // per-entry sizes and keeps the earlier total.
        if(totalInstalledSize == 0) {//Total size not calculated yet
            installedAppsHeader.setText("Calculating..");
            for (int i = 0; i < installedApps.size(); i++) {
                AppEntry temp = installedApps.get(i);
                try {
                       ApplicationInfo applicationInfo = null;
                    try {
                              // The lookup is repeated by package name because the app may have
                              // been removed since the list was built. In that case
                              // NameNotFoundException leaves the size at 0.
                              applicationInfo = packageManager.getApplicationInfo(temp.getAppInfo().packageName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                              e.printStackTrace();
                    }
                    File file = null;
                    if(applicationInfo != null) {
                              file = new File(applicationInfo.publicSourceDir);
                    }

                    long size = 0;
                    if (file != null && file.exists()) {
                        size = file.length();
                    }
                    // The size is stored on the entry as its sort value for the adapter.
                    installedApps.get(i).setSortValue(size);
                    totalInstalledSize += size;
                    // Since this code already runs on the UI thread, runOnUiThread runs the
                    // Runnable right away, so the header shows the running total after each app.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            installedAppsHeader.setText("Total Installed Apps : " + installedApps.size() + ",  Size : " + FileUtils.formatSize(totalInstalledSize));
                        }
                    });
                    // On the last entry, the adapter the list holds at that moment (the previous
                    // load's, or none on the first load) gets selection mode on and a refresh.
                    if (i == installedApps.size() - 1) {
                        if(installedAppsList.getAdapter() != null) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ((InstalledAppsAdapter)installedAppsList.getAdapter()).setSelectionMode(true);
                                    ((InstalledAppsAdapter)installedAppsList.getAdapter()).notifyDataSetChanged();
                                    installedAppsList.getParent().requestLayout();
                                }
                            });
                        }
                    }
                } catch(IllegalArgumentException e) {
                        e.printStackTrace();
                }
            }
        } else {
            for (int i = 0; i < installedApps.size(); i++) {
                AppEntry temp = installedApps.get(i);
                ApplicationInfo applicationInfo = null;
                try {
                      applicationInfo = packageManager.getApplicationInfo(temp.getAppInfo().packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                      e.printStackTrace();
                }

                File file = null;
                if(applicationInfo != null) {
                      file = new File(applicationInfo.publicSourceDir);
                }

                long size = 0;
                if (file != null && file.exists()) {
                    size = file.length();
                }
                installedApps.get(i).setSortValue(size);

                if(i == installedApps.size()-1) {
                    if(installedAppsList.getAdapter() != null) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ((InstalledAppsAdapter)installedAppsList.getAdapter()).setSelectionMode(true);
                                ((InstalledAppsAdapter)installedAppsList.getAdapter()).notifyDataSetChanged();
                                installedAppsList.getParent().requestLayout();
                            }
                        });
                    }
                }
            }
        }
        // A new adapter is built on every call, and the empty view appears when no user apps are
        // found.
        InstalledAppsAdapter installedAppsAdapter = new InstalledAppsAdapter(this, R.layout.file_m_single_app_info_view, installedApps);
        installedAppsList.setAdapter(installedAppsAdapter);
        installedAppsList.setEmptyView(installedAppsEmptyView);
    }

    /**
     * Runs synchronously on the UI thread. It creates the backup folder if needed (through the
     * document API on the card), then lists only its direct children whose extension is exactly
     * ".apk", matched case-sensitively. Example: a folder with a.apk (2 MB), b.txt and sub/ gives
     * one entry and a 2 MB total. If the folder still does not exist, a toast is shown and the
     * list keeps its old adapter.
     */
    private void loadBackupApps() {
        // A new vector means every reload drops the backup selections.
        backupApps = new Vector<FileEntry2>();
        String path = backupFolder;
        File backupFolderFile = new File(path);
        if(!backupFolderFile.exists()) {
            if(usingSdCard) {
                DocumentFileUtils.mkdirs(getApplicationContext(), backupFolderFile);
            } else {
                backupFolderFile.mkdirs();
            }
        }
        if(backupFolderFile.exists()) {
            // listFiles returns null on an I/O error, and that case is treated as an empty folder.
            File[] arr = backupFolderFile.listFiles();
            long totalSize = 0;
            if(arr != null) {
                for (File file : arr) {
                    if(!file.isDirectory()) {
                        // The extension is taken from the last dot, so "app.v2.apk" gives ".apk",
                        // while a name with no dot gives "" and is skipped.
                        int extIndex = file.getName().lastIndexOf(".");
                        String ext = "";
                        if(extIndex != -1) {
                            ext = file.getName().substring(extIndex);
                        }
                        if(ext.equals(".apk")) {
                            totalSize += file.length();
                            FileEntry2 fileEntry = new FileEntry2(file);
                            backupApps.add(fileEntry);
                        }
                    }
                }
            }
            backupAppsHeader.setText("Total Backup Apps : " + backupApps.size() + ",  Size : " + FileUtils.formatSize(totalSize));

            AppListAdapter appListAdapter = new AppListAdapter(this, R.layout.file_m_single_app_info_view, backupApps);
            backupAppsList.setAdapter(appListAdapter);
            backupAppsList.setEmptyView(backupAppsEmptyView);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed_to_load_backup_files), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The page is inflated without a parent, so its layout size is set explicitly to the screen
     * size for the pager. Any scroll-state change turns the adapter's selection mode off, and
     * updateInstalledAppsView turns it back on.
     */
    private void setupInstalledAppsView() {
        installedAppsView = LayoutInflater.from(this).inflate(R.layout.file_m_apps_installed_view, null);
        installedAppsView.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));
        installedAppsHeader = (TextView) installedAppsView.findViewById(R.id.headerInstalledApps);
        installedAppsList = (ListView) installedAppsView.findViewById(R.id.listViewInstalledApps);
        installedAppsEmptyView = (TextView) installedAppsView.findViewById(R.id.emptyViewForListInstalledApps);
        installedAppsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(installedAppsList.getAdapter() != null) {
                    ((InstalledAppsAdapter)installedAppsList.getAdapter()).setSelectionMode(false);
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }
    /**
     * Same inflation pattern as the installed page, but with no scroll listener.
     */
    private void setupBackupAppsView() {
        backupAppsView = LayoutInflater.from(this).inflate(R.layout.file_m_apps_backup_view, null);
        backupAppsView.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));
        backupAppsHeader = (TextView) backupAppsView.findViewById(R.id.headerBackupApps);
        backupAppsList = (ListView) backupAppsView.findViewById(R.id.listViewBackupApps);
        backupAppsEmptyView = (TextView) backupAppsView.findViewById(R.id.emptyViewForListBackupApps);
    }
    /**
     * Any scroll-state change on the grid calls setUseAppIcons(false). Select all, clear, delete
     * and a selection change set it back to true.
     */
    private void setupAllAppsView() {
        allAppsView = LayoutInflater.from(this).inflate(R.layout.file_m_apps_all_apps_view, null);
        allAppsView.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));
        allAppsHeader = (TextView) allAppsView.findViewById(R.id.headerAllApps);
        allAppsList = (ListView) allAppsView.findViewById(R.id.listViewAllApps);
        bottomLayout = (LinearLayout) allAppsView.findViewById(R.id.bottomLayoutAllApps);
        allAppsEmptyView = (TextView) allAppsView.findViewById(R.id.emptyViewForListAllApps);
        allAppsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(allAppsList.getAdapter() != null) {
                    ((AppGridAdapter)allAppsList.getAdapter()).setUseAppIcons(false);
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }
    /**
     * The order pages are added in fixes the indices 0, 1 and 2 that every getCurrentItem check in
     * this class relies on. Each page selection reloads that page, which drops its selections.
     * onCreate calls loadInstalledApps itself for the first page.
     */
    private void setupPager() {
        Vector<View> pages = new Vector<View>();
        pages.add(installedAppsView);
        pages.add(backupAppsView);
        pages.add(allAppsView);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    loadInstalledApps();
                }else if (position == 1) {
                    loadBackupApps();
                }else if (position == 2) {
                    loadAllApps();
                }
                // Keeps the tab strip in step whether the change came from a swipe or from
                // setSelectedTabOnPager.
                tabSelector.setSelectedTab(position);
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Returns a float so the backup can compute its progress step as 100f divided by it. Its only
     * caller checks hasSelectedInstalledApps first, so the count is never 0 there.
     */
    private float countSelectedInstalledApps() {
        int ret = 0;
        for (AppEntry temp : installedApps) {
            if(temp.isSelected()) {
                ret++;
            }
        }
        return ret;
    }
    /**
     * Each of these three checks returns on the first selected entry.
     */
    private boolean hasSelectedInstalledApps() {
        for (AppEntry temp : installedApps) {
            if(temp.isSelected()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSelectedBackups() {
        for (FileEntry2 temp : backupApps) {
            if(temp.isSelected()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSelectedAllApps() {
        for (FileEntry2 temp : allApps) {
            if(temp.isSelected()) {
                return true;
            }
        }
        return false;
    }
    /**
     * Does nothing when no ad was created or none has loaded yet.
     */
    public void showInterstitialAd() {
        if(interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }
    /**
     * Copies the {@code original} file to the {@code target} file by copying all
     * of its sub-files. This method doesn't respect Links in the File System.
     * 
     * @param original
     *            The original file to copy from.
     * @param target
     *            The target file to write to.
     * @throws IOException
     *             if the copying fails.
     */
    public void copyRecursively(File original, File target) throws IOException {
        // Backups pass an APK file, so they take the file branch below. The directory branch
        // mirrors a tree one level per recursive call.
        if (original.isDirectory()) {
        	if(!target.exists()) {
        		// Only a single level is created here, because the parent was made by the previous
        		// recursion level or already exists.
        		if(usingSdCard) {
        			DocumentFileUtils.mkdirs(getApplicationContext(), target);
        		} else {
        			target.mkdir();
        		}
        	}
            String[] children = original.list();
            if(children != null) {
            	for (String element : children) {
                    copyRecursively(new File(original, element), new File(target, element));
                }
            }
        } else {
            Uri targetUri = null;
            InputStream is = new FileInputStream(original);
            OutputStream os = null;
            try {
                // On internal storage, FileOutputStream creates or truncates the target file and
                // data is copied in 2048-byte chunks.
                if(!usingSdCard) {
                	os = new FileOutputStream(target);
                	byte[] buffer = new byte[2048];
                    int read;
                    while ((read = is.read(buffer)) > 0) {
                        os.write(buffer, 0, read);
                    }
                } else {
                	// On the card, the target is resolved to a DocumentFile and written through
                	// the content resolver, because plain java.io writes are not used there.
                	DocumentFile targetDocument = DocumentFileUtils.getDocumentFile(getApplicationContext(), target, false, true);
                	if(targetDocument != null) {
                    	targetUri = targetDocument.getUri();
                    	os = getApplicationContext().getContentResolver().openOutputStream(targetUri);
                	}
                	if(os != null) {
                		int read = 0;
                        byte[] data = new byte[2048];
                        while ((read = is.read(data)) != -1) {
                            os.write(data, 0, read);
                        }
                	}
                }
                // A null stream means the target document could not be resolved or opened. This
                // throws, and the backup loop counts it as a failure.
                if(os == null) {
                    throw new IOException("Cannot write " + target);
                }
                os.flush();
            } finally {
                // The input is always closed; the output is closed only if it was opened.
                is.close();
                if(os != null) {
                    os.close();
                }
            }
        }
    }

    /**
     * Sends every URI in one ACTION_SEND_MULTIPLE with a wildcard type. The read-grant flag lets
     * the chosen app open the content URIs.
     */
    public void shareFiles(ArrayList<Uri> arrayOfUris) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND_MULTIPLE);
        share.setType("*/*");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayOfUris);
        startActivity(Intent.createChooser(share, "Share files using :"));
    }
    /**
     * First gives any entry with an empty label its file name as the label. Then an exchange sort
     * compares each position with every later one and swaps when the earlier label is greater,
     * ignoring case. Example [c, a, b]: i=0 swaps c and a to get [a, c, b]; i=1 swaps c and b to
     * get [a, b, c].
     */
    public void sortFilesByName(Vector<FileEntry2> listOfNodes) {
        for (FileEntry2 fileEntry : listOfNodes) {
            if(fileEntry.getLabel().equals("")) {
                String name = fileEntry.getFile().getName();
                fileEntry.setLabel(name);
            }
        }
        FileEntry2 fileEntry1 = null;
        FileEntry2 fileEntry2 = null;
        String string1 = "";
        String string2 = "";
        
        // For an empty list the bound is -1, so the loop does not run.
        for(int i = 0; i < listOfNodes.size()-1; i++) {
            for(int j = i + 1; j < listOfNodes.size(); j++) {
                fileEntry1 = listOfNodes.get(i);
                fileEntry2 = listOfNodes.get(j);
                string1 = fileEntry1.getLabel();
                string2 = fileEntry2.getLabel();
                if(string1.compareToIgnoreCase(string2) > 0) {
                    listOfNodes.set(i, fileEntry2);
                    listOfNodes.set(j, fileEntry1);
                }
            }
        }
    }
    /**
     * Picks the list of the current page, and the instanceof checks let one loop handle both entry
     * types. Installed apps are shared as their base APK at sourceDir. A missing or empty list
     * does nothing silently, while a list with no selection shows a toast.
     */
    protected void shareSelected() {
        Vector<?> list = null;
        if(viewPager.getCurrentItem() == 0) {
            list = installedApps;
        } else if(viewPager.getCurrentItem() == 1) {
            list = backupApps;
        } else if(viewPager.getCurrentItem() == 2) {
            list = allApps;
        }
        if(list != null && list.size() != 0) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (Object fileEntry : list) {
                if(fileEntry instanceof FileEntry2) {
                    FileEntry2 temp = (FileEntry2) fileEntry;
                    if(temp.isSelected()) {
                        // Content URIs come from the same provider authority used by openFile.
                        Uri contentUri = FileProvider.getUriForFile(this, "com.renlazo.speedboosterplus.com.renlazo.speedboosterplus.provider", temp.getFile());
                        uris.add(contentUri);
                    }
                } else if(fileEntry instanceof AppEntry) {
                    AppEntry temp = (AppEntry) fileEntry;
                    if(temp.isSelected()) {
                        Uri contentUri = FileProvider.getUriForFile(this, "com.renlazo.speedboosterplus.com.renlazo.speedboosterplus.provider", new File(temp.getAppInfo().sourceDir));
                        uris.add(contentUri);
                    }
                }
            }
            
            if(uris.size() != 0) {
                shareFiles(uris);
            } else {
                Toast.makeText(getApplicationContext(), R.string.nothing_selected, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * The public void (View) signature fits a layout onClick attribute. It leaves through the
     * overridden finish, which shows the interstitial first.
     */
    public void backButton(View v) {
        finish();
    }
    /**
     * Ensures the backup folder exists, then copies each selected app's base APK to
     * "<packageName>.apk" in a background task while the progress circle advances. One failed copy
     * sets the result to false but does not stop the others. Example: 4 selected apps give a step
     * of 25, so the circle reads 25, 50, 75 and 100.
     */
    public void backUpInstalledAppsButton(View v) {
        if(hasSelectedInstalledApps()) {
            
            final File backupDirFile = new File(backupFolder);
            if(!backupDirFile.exists()) {
                if(usingSdCard) {
                    DocumentFileUtils.mkdirs(getApplicationContext(), backupDirFile);
                } else {
                    backupDirFile.mkdirs();
                }
            }
             if(backupDirFile.exists()) {
                 // 100 is spread evenly over the selected apps, so the circle reaches about 100
                 // after the last one.
                 final float unitVal = 100f/countSelectedInstalledApps();
                 new AsyncTask<Void, Void, Boolean>() {
                     @Override
                     protected void onPreExecute() {
                         fillingCircleView.setVisibility(View.VISIBLE);
                         fillingCircleView.startProgress("backupIc");

                     }
                     @Override
                     protected Boolean doInBackground(Void... params) {
                          float forProgressBar = 0;
                          boolean ret = true;
                          for (AppEntry appEntry : installedApps) {
                            if(appEntry.isSelected()) {
                                  File sourceDir = new File(appEntry.getAppInfo().sourceDir);
                                  // On internal storage, an earlier backup with the same name is
                                  // overwritten.
                                  File targetFile = new File(backupDirFile, appEntry.getAppInfo().packageName.trim()+".apk");
                                  try {
                                      copyRecursively(sourceDir, targetFile);
                                  } catch (Exception e) {
                                      ret = false;
                                  }
                                  forProgressBar+=unitVal;
                                  // The cast truncates: with 3 apps the values are 33, 66 and 99.
                                  fillingCircleView.setValue((int)forProgressBar);
                              }
                          }
                          return ret;
                       }
                     @Override
                     protected void onPostExecute(Boolean result) {
                         fillingCircleView.stopProgress();
                         fillingCircleView.setVisibility(View.GONE);
                         Toast toast = null;
                         if(result) {
                               toast = Toast.makeText(getApplicationContext(), "Backup created to " + backupFolder + ".", Toast.LENGTH_LONG);
                         } else {
                               toast = Toast.makeText(getApplicationContext(), R.string.operation_not_completed, Toast.LENGTH_SHORT);
                         }
                         toast.show();
                     }
                   }.execute();
              } else {
                  Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed_to_create_backup), Toast.LENGTH_SHORT).show();    
              }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.nothing_selected), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Clears the selection flags of the current tab's entries, then updates the views on screen to
     * match. A missing or empty list, or one whose adapter is not set yet (still loading), returns
     * at once.
     */
    protected void clearSelection() {
        Vector<?> list = null;
        ListView adapterList = null;
        if(viewPager.getCurrentItem() == 0) {
            list = installedApps;
            adapterList = installedAppsList;
        } else if(viewPager.getCurrentItem() == 1) {
            list = backupApps;
            adapterList = backupAppsList;
        } else if(viewPager.getCurrentItem() == 2) {
            list = allApps;
            adapterList = allAppsList;
        }
        // list is null whenever adapterList is, so the null check on list comes first.
        if(list == null || list.size() == 0 || adapterList.getAdapter() == null) {
            return;
        }
        for (Object fileEntry : list) {
            if(fileEntry instanceof FileEntry2) {
                ((FileEntry2) fileEntry).setSelected(false);
            }else if(fileEntry instanceof AppEntry) {
                ((AppEntry) fileEntry).setSelected(false);
            }
        }

        // On the grid page, each row view holds up to four cells. A cell is reset only when its
        // tag is below the list size, so padding cells in the last row are skipped; for example,
        // with 10 entries, cells tagged 10 and 11 are left untouched. Only rows currently laid out
        // are touched directly.
        if(viewPager.getCurrentItem() == 2) {
            ((AppGridAdapter)adapterList.getAdapter()).setSelectionMode(false);
            if(allAppsList.getAdapter() != null) {
                ((AppGridAdapter)allAppsList.getAdapter()).setUseAppIcons(true);
            }
            bottomLayout.setVisibility(View.GONE);
            for(int i = 0; i < adapterList.getChildCount(); i++) {
                View v = adapterList.getChildAt(i);
                LinearLayout bgColorLayout = null;
                CustomImageViewForGridList imageView = null;
                bgColorLayout = (LinearLayout) v.findViewById(R.id.bgColorLayout1);
                imageView = (CustomImageViewForGridList) v.findViewById(R.id.folderImageView1);
                if((Integer)bgColorLayout.getTag() < list.size()) {
                    imageView.setSelectedToDraw(false);
                    bgColorLayout.setBackgroundColor(Color.TRANSPARENT);
                }
                bgColorLayout = (LinearLayout) v.findViewById(R.id.bgColorLayout2);
                imageView = (CustomImageViewForGridList) v.findViewById(R.id.folderImageView2);
                if((Integer)bgColorLayout.getTag() < list.size()) {
                    imageView.setSelectedToDraw(false);
                    bgColorLayout.setBackgroundColor(Color.TRANSPARENT);
                }
                bgColorLayout = (LinearLayout) v.findViewById(R.id.bgColorLayout3);
                imageView = (CustomImageViewForGridList) v.findViewById(R.id.folderImageView3);
                if((Integer)bgColorLayout.getTag() < list.size()) {
                    imageView.setSelectedToDraw(false);
                    bgColorLayout.setBackgroundColor(Color.TRANSPARENT);
                }
                bgColorLayout = (LinearLayout) v.findViewById(R.id.bgColorLayout4);
                imageView = (CustomImageViewForGridList) v.findViewById(R.id.folderImageView4);
                if((Integer)bgColorLayout.getTag() < list.size()) {
                    imageView.setSelectedToDraw(false);
                    bgColorLayout.setBackgroundColor(Color.TRANSPARENT);
                }
                
            }
        } else {
            // List pages uncheck the box of each row currently laid out; the entry flags were
            // already cleared above.
            for (int i = 0; i < adapterList.getChildCount(); i++) {
                View v = adapterList.getChildAt(i);
                CheckBox box = (CheckBox) v.findViewById(R.id.checkBoxApps);
                box.setChecked(false);
            }
        }
    }
    /**
     * Mirror of clearSelection: marks every entry of the current tab, shows the bottom bar on tab
     * 2 and highlights the visible cells. An empty list, or one still loading, gives a toast instead.
     */
    protected void selectAll() {
        Vector<?> list = null;
        ListView adapterList = null;
        if(viewPager.getCurrentItem() == 0) {
            list = installedApps;
            adapterList = installedAppsList;
        } else if(viewPager.getCurrentItem() == 1) {
            list = backupApps;
            adapterList = backupAppsList;
        } else if(viewPager.getCurrentItem() == 2) {
            list = allApps;
            adapterList = allAppsList;
        }
        // A page that is still loading has no adapter yet and is treated like an empty one.
        if(list == null || list.size() == 0 || adapterList.getAdapter() == null) {
            Toast.makeText(getApplicationContext(), R.string.nothing_to_select, Toast.LENGTH_SHORT).show();
            return;
        }
        for (Object fileEntry : list) {
            if(fileEntry instanceof FileEntry2) {
                ((FileEntry2) fileEntry).setSelected(true);
            } else if(fileEntry instanceof AppEntry) {
                ((AppEntry) fileEntry).setSelected(true);
            }
        }

        // Same four-cell walk as clearSelection, but it marks the cells, gives them the highlight
        // background and shows the bottom bar.
        if(viewPager.getCurrentItem() == 2) {
            ((AppGridAdapter)adapterList.getAdapter()).setSelectionMode(true);
            if(allAppsList.getAdapter() != null) {
                ((AppGridAdapter)allAppsList.getAdapter()).setUseAppIcons(true);
            }
            bottomLayout.setVisibility(View.VISIBLE);
            for(int i = 0; i < adapterList.getChildCount(); i++) {
                View v = adapterList.getChildAt(i);
                LinearLayout bgColorLayout = null;
                CustomImageViewForGridList imageView = null;
                
                bgColorLayout = (LinearLayout) v.findViewById(R.id.bgColorLayout1);
                imageView = (CustomImageViewForGridList) v.findViewById(R.id.folderImageView1);
                if((Integer)bgColorLayout.getTag() < list.size()) {
                    imageView.setSelectedToDraw(true);
                    bgColorLayout.setBackgroundColor(0xFF00FEFC);
                }
                
                bgColorLayout = (LinearLayout) v.findViewById(R.id.bgColorLayout2);
                imageView = (CustomImageViewForGridList) v.findViewById(R.id.folderImageView2);
                if((Integer)bgColorLayout.getTag() < list.size()) {
                    imageView.setSelectedToDraw(true);
                    bgColorLayout.setBackgroundColor(0xFF00FEFC);
                }
                
                bgColorLayout = (LinearLayout) v.findViewById(R.id.bgColorLayout3);
                imageView = (CustomImageViewForGridList) v.findViewById(R.id.folderImageView3);
                if((Integer)bgColorLayout.getTag() < list.size()) {
                    imageView.setSelectedToDraw(true);
                    bgColorLayout.setBackgroundColor(0xFF00FEFC);
                }
                
                bgColorLayout = (LinearLayout) v.findViewById(R.id.bgColorLayout4);
                imageView = (CustomImageViewForGridList) v.findViewById(R.id.folderImageView4);
                if((Integer)bgColorLayout.getTag() < list.size()) {
                    imageView.setSelectedToDraw(true);
                    bgColorLayout.setBackgroundColor(0xFF00FEFC);
                }
            }
        } else {
            // Checks the box of every visible row on the list pages.
            for (int i = 0; i < adapterList.getChildCount(); i++) {
                View v = adapterList.getChildAt(i);
                CheckBox box = (CheckBox) v.findViewById(R.id.checkBoxApps);
                box.setChecked(true);
            }
        }
    }
    /**
     * Asks for confirmation in a dimmed full-screen dialog. OK deletes each selected backup
     * through DocumentFileUtils, then reloads the page, which builds a new list and drops the
     * selections. The "deleted" toast is shown whatever deleteFile did.
     */
    public void deleteBackUpAppsButton(View v) {
        if(hasSelectedBackups()) {
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.file_m_dialog_delete);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().getAttributes().dimAmount = 0.7f;
            TextView text = (TextView) dialog.findViewById(R.id.deleteFileText);
            text.setText("Do you want to delete selected apps ?");

            Button ok = (Button) dialog.findViewById(R.id.ok);
            Button cancle = (Button) dialog.findViewById(R.id.cancle);

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    for (FileEntry2 temp : backupApps) {
                        if(temp.isSelected()) {
                            DocumentFileUtils.deleteFile(getApplicationContext(), temp.getFile());
                        }
                    }
                    Toast.makeText(NewAppManagementScreenActivity.this, getResources().getString(R.string.apps_deleted), Toast.LENGTH_LONG).show();
                    loadBackupApps();
                }
            });

            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.nothing_selected), Toast.LENGTH_SHORT).show();
        }
    }
        
    /**
     * Same confirm-and-delete flow as for backups, over the All Apps list. Afterwards the icons
     * are restored, the bottom bar hidden and the page reloaded.
     */
    public void deleteButtonAllApps(View v) {
        if(hasSelectedAllApps()) {
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.file_m_dialog_delete);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().getAttributes().dimAmount = 0.7f;
            TextView text = (TextView) dialog.findViewById(R.id.deleteFileText);
            text.setText("Do you want to delete selected apps ?");
            Button ok = (Button) dialog.findViewById(R.id.ok);
            Button cancle = (Button) dialog.findViewById(R.id.cancle);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    for (FileEntry2 temp : allApps) {
                        if(temp.isSelected()) {
                            DocumentFileUtils.deleteFile(getApplicationContext(), temp.getFile());
                        }
                    }
                    Toast.makeText(NewAppManagementScreenActivity.this, getResources().getString(R.string.apps_deleted), Toast.LENGTH_LONG).show();
                    if(allAppsList.getAdapter() != null) {
                        ((AppGridAdapter)allAppsList.getAdapter()).setUseAppIcons(true);
                    }
                    bottomLayout.setVisibility(View.GONE);
                    loadAllApps();
                }
            });
            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.nothing_selected), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Hides the bar and detaches the adapter first, so the grid shows no stale entries while
     * allApps is replaced in the background. The background step scans, sums file lengths and
     * sorts; onPostExecute writes the header and attaches a new grid adapter.
     */
    protected void loadAllApps() {
        bottomLayout.setVisibility(View.GONE);
        allAppsList.setAdapter(null);
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                long ret = 0;
                // allApps is reassigned on the background thread, and the adapter that reads it is
                // attached only in onPostExecute.
                allApps = loadAllAppFiles();
                for (FileEntry2 fileEntry : allApps) {
                    ret += fileEntry.getFile().length();
                }
                sortFilesByName(allApps);
                return ret;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                fillingCircleView.setVisibility(View.VISIBLE);
                fillingCircleView.startProgress(null);
            }
            @Override
            protected void onPostExecute(Long result) {
                fillingCircleView.stopProgress();
                fillingCircleView.setVisibility(View.GONE);

                allAppsHeader.setText("Total Apps : " + allApps.size() + ",  Size : " + FileUtils.formatSize(result));
                AppGridAdapter appGridAdapter = new AppGridAdapter(NewAppManagementScreenActivity.this, R.layout.file_m_folder_grid_view, allApps){
                    @Override
                    protected void onSelectionChanged() {
                        if(allAppsList.getAdapter() != null) {
                            ((AppGridAdapter)allAppsList.getAdapter()).setUseAppIcons(true);
                        }
                        bottomLayout.setVisibility(View.VISIBLE);
                    }
                };
                allAppsList.setAdapter(appGridAdapter);
                allAppsList.setEmptyView(allAppsEmptyView);
            }

        }.execute();
    }

    /**
     * Unless the "hiddenFilesKey" preference is on, it drops files whose trimmed name starts with
     * a dot. For example ".cache.apk" is removed and "game.apk" is kept. Only the file's own name
     * is checked, not its parent folders.
     */
    protected Vector<FileEntry2> loadAllAppFiles() {
        Vector<FileEntry2> ret = FileUtils.findApkFiles(this, "loadFromEveryWhere");
        boolean hiddenFiles = PreferenceStore.getBoolean("hiddenFilesKey", getApplicationContext());
        if(hiddenFiles) {
            return ret;
        } else {
            Vector<FileEntry2> visibleFiles = new Vector<FileEntry2>();
            for (FileEntry2 temp : ret) {
                if(!temp.getFile().getName().trim().startsWith(".")) {
                    visibleFiles.add(temp);
                }
            }
            return visibleFiles;
        }
    }

    /**
     * Every way out of the activity, including Cancel in the card dialog and backButton, tries to
     * show the interstitial before closing.
     */
    @Override
   public void finish() {
        showInterstitialAd();
        super.finish();
    }
    
    /**
     * Collects the selected backups. A single selection is checked up front so an unreadable
     * archive or this app's own APK gets a specific toast. With several selections, installFrom
     * skips such files silently.
     */
    public void installAppsButton(View v) {
        if(hasSelectedBackups()) {
            Vector<FileEntry2> selectedBackups = new Vector<FileEntry2>();
            for (FileEntry2 temp : backupApps) {
                if(temp.isSelected()) {
                    selectedBackups.add(temp);
                }
            }
            if(selectedBackups.size() == 1) {
                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(selectedBackups.get(0).getFile().getAbsolutePath(), 0);
                if(packageInfo == null || packageInfo.applicationInfo.packageName.equals(getApplicationInfo().packageName)) {
                    //Unreadable archive or this app itself so show msg
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cant_install_this_app_from_here), Toast.LENGTH_SHORT).show();
                } else {
                    installFrom(selectedBackups, 0);
                }   
            } else {
                installFrom(selectedBackups, 0);
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.nothing_selected), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Shows a popup below the pressed view. Focusable plus outside-touchable lets a tap elsewhere
     * dismiss it. Each item dismisses the popup before acting on the current page.
     */
    public void moreButton(View v) {
        //show popup
        final PopupWindow popupWindow = new PopupWindow(this);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        
        View viewForPop = LayoutInflater.from(this).inflate(R.layout.file_m_popup_menu_more_more, null);
        popupWindow.setContentView(viewForPop);

        LinearLayout popSelect = (LinearLayout) viewForPop.findViewById(R.id.popSelectAll);
        LinearLayout unMarkAll = (LinearLayout) viewForPop.findViewById(R.id.unMarkAll);
        LinearLayout shareButtonPop = (LinearLayout) viewForPop.findViewById(R.id.shareButtonPop);

        popSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                selectAll();
            }
        });
        unMarkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                clearSelection();
            }
        });
        shareButtonPop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                shareSelected();
            }
        });
        
        popupWindow.showAsDropDown(v);
    }

    /**
     * Handles the picker started by showSdCardDialog. A tree that grants access to pendingSdPath
     * is stored in preferences and its permission is made persistent, so it holds across restarts.
     * A wrong tree or a cancelled picker reopens the dialog, so the user loops until a valid pick
     * or Cancel, which finishes the activity.
     */
    @SuppressLint("NewApi")
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Result of the document tree picker started from showSdCardDialog
        if(requestCode == 546){
            Uri treeUri = null;
            if (resultCode == Activity.RESULT_OK) {
                // Get Uri from Storage Access Framework.
                treeUri = resultData.getData();
                boolean hasAccess = DocumentFileUtils.checkTreeUriAccess(this, new File(pendingSdPath), treeUri.toString());
                if(hasAccess) {
                    Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_LONG).show();
                    PreferenceStore.putString("keyUriExtSdCard", treeUri.toString(), this);
                    // Persist URI permission
                    int takeFlags = (resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                } else {
                    //Permission not granted
                    Toast.makeText(this, R.string.wrong_selection, Toast.LENGTH_LONG).show();
                    showSdCardDialog(pendingSdPath);
                }
            } else {
                //Permission not granted
            	Toast.makeText(this, R.string.wrong_selection, Toast.LENGTH_LONG).show();
                showSdCardDialog(pendingSdPath);
            }
        }

    }

    /**
     * On the grid page, back first leaves selection mode (clearing the flags, hiding the bar,
     * restoring icons) instead of closing. While the progress overlay is visible on any page, back
     * is ignored. Otherwise it falls through to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if(viewPager.getCurrentItem() == 2) {
            if(allAppsList.getAdapter() != null) {
                if(((AppGridAdapter)allAppsList.getAdapter()).isSelectionMode()) {
                    if(allAppsList.getAdapter() != null) {
                        ((AppGridAdapter)allAppsList.getAdapter()).setUseAppIcons(true);
                    }
                    bottomLayout.setVisibility(View.GONE);
                    ((AppGridAdapter)allAppsList.getAdapter()).setSelectionMode(false);
                    for (FileEntry2 fileEntry2 : allApps) {
                        fileEntry2.setSelected(false);
                    }
                    ((AppGridAdapter)allAppsList.getAdapter()).notifyDataSetChanged();
                } else if(fillingCircleView.getVisibility() != View.GONE) {
                    // Work in progress, ignore back
                } else {
                    super.onBackPressed();
                }
            } else if(fillingCircleView.getVisibility() != View.GONE) {
                // Work in progress, ignore back
            } else {
                super.onBackPressed();
            }
        } else if(fillingCircleView.getVisibility() != View.GONE) {
            // Work in progress, ignore back
        } else {
            super.onBackPressed();
        }
    }
    /**
     * The order matters: fillingCircleView, packageManager and the page views must be set before
     * setupPager and loadInstalledApps use them. The card check comes last, so its dialog opens
     * over the loading page. The secondary storage path is checked only when the primary one was
     * not on the card.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_m_activity_new_app_management_screen);
                
        setupInterstitialAd();
        setupBannerAd();
        
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics displayMetric = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetric);
        
        screenWidth = displayMetric.widthPixels;
        screenHeight = displayMetric.heightPixels;
        
        // Storage state is prepared before the primary and secondary storage paths are read at the
        // end of this method.
        FileUtils.refreshStorage(this);
        FileUtils.initialize(this);
        fillingCircleView = (CustomFillingCircleView) findViewById(R.id.customFillingPercntageView);
        contentContainer = (LinearLayout) findViewById(R.id.container);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabSelector = new TabSelector(this) {
            @Override
            protected void setSelectedTabOnPager(int tabNum) {
                viewPager.setCurrentItem(tabNum, true);
            }
        };
        tabSelector.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Index 1 makes the tab strip the container's second child.
        contentContainer.addView(tabSelector, 1);
        backupFolder = PreferenceStore.getString("appsBackupFolder", this);
        packageManager = getPackageManager();
        
        setupInstalledAppsView();
        setupBackupAppsView();
        setupAllAppsView();
        setupPager();
        loadInstalledApps();
        checkSdCardAccess(FileUtils.getPrimaryStoragePath());
        if(!usingSdCard) {
            checkSdCardAccess(FileUtils.getSecondaryStoragePath());
        }
    }
    /**
     * Storage state is refreshed on every return to the activity, for example after the document
     * picker closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FileUtils.refreshStorage(this);
    }
    /**
     * Mirrors installAppsButton. A single selection of this app itself gets a toast. With several
     * selections, uninstallFrom skips this app silently and asks about the rest one by one.
     */
    public void uninstallAppsButton(View v) {
        if(hasSelectedInstalledApps()) {
            Vector<AppEntry> selectedUninstall = new Vector<AppEntry>();
            for (AppEntry temp : installedApps) {
                if(temp.isSelected()) {
                    selectedUninstall.add(temp);
                }
            }
            if(selectedUninstall.size() == 1) {
                if(selectedUninstall.get(0).getAppInfo().packageName.equals(getApplicationInfo().packageName)) {
                    //It is this app itself so show msg
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cant_uninstall_this_app_from_here), Toast.LENGTH_SHORT).show();
                } else {
                    uninstallFrom(selectedUninstall, 0);   
                }
            } else {
                uninstallFrom(selectedUninstall, 0);
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.nothing_selected), Toast.LENGTH_SHORT).show();
        }
    }
}
