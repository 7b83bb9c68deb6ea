/*
 * Scans the primary storage's Android/data folders for per-app cache folders, shows them as a
 * selectable list with their sizes, and deletes the selected ones behind a sequence of rocket and
 * cleaning animations. onCreate makes the item list, onCreateView inflates the root view, and
 * onViewCreated checks SD card access, wires the views, starts a count-up and launches the scan
 * task. The scan fills junkItems on a worker thread and hands the adapter a copy, and the list
 * appears when the count-up finishes. Releasing the boost icon starts the animations, a deletion
 * task over a copy of the selected items, and a count-down whose end shows the result and calls
 * FileUtils.onCleanFinished. The onExtSdCard flag picks how each path is deleted, and
 * layoutHeight, set by a layout listener, places the rocket.
 */
package com.renlazo.speedboosterplus.junk;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlazo.speedboosterplus.MainActivity;
import com.renlazo.speedboosterplus.filemanager.utils.DocumentFileUtils;
import com.renlazo.speedboosterplus.filemanager.utils.ExtStorageUtils;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;
import com.renlazo.speedboosterplus.filemanager.utils.PreferenceStore;
import com.renlazo.speedboosterplus.filemanager.browser.FileNavigator;
import com.renlazo.speedboosterplus.util.AppUiHelper;
import com.renlazo.speedboosterplus.util.JunkAppAdapter;
import com.renlazo.speedboosterplus.util.JunkAppInfo;
import com.renlazo.speedboosterplus.views.BackgroudStarView;
import com.renlazo.speedboosterplus.views.JunkFileFragmentLoadingUpperView;
import com.renlazo.speedboosterplus.views.JunkFragmentCleaningCircleView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The anonymous listeners and tasks below share the fragment's fields, so the list, the adapter
 * and the upper view they touch are whichever ones are current when each callback runs.
 */
public class JunkFileFragment extends androidx.fragment.app.Fragment {
    private View rootView;

    private ImageView menuIcon, moreIcon;
    private DisplayMetrics displayMetrics;

    private JunkFragmentCleaningCircleView cleaningCircleView;
    private BackgroudStarView starBackgroundView;
    private JunkFileFragmentLoadingUpperView loadingUpperView;
    private JunkAppAdapter junkAdapter;
    private TextView selectedCacheText;

    /**
     * Created once in onCreate and kept across rebuilt views. The scan worker adds to it, the size
     * sums and select-all read it, and the cleaning task copies it.
     */
    private ArrayList<JunkAppInfo> junkItems;
    /**
     * Built in setupAppsList at the start of each scan, and added to the lower layout only when
     * the count-up finishes.
     */
    private View appsListView;
    /**
     * Height of the layout below the rocket, taken from its last layout pass. The rocket is lifted
     * by -(viewHeight / 2 - layoutHeight / 2), so a 1600 px view with a 400 px layout gives -(800
     * - 200) = -600 px, which puts the layout's centre at the view's centre.
     */
    private int layoutHeight;

    /**
     * Set to true only in checkExtSdCardAccess, and no shown code sets it back to false.
     */
    private boolean onExtSdCard = false;

    /**
     * Created in checkExtSdCardAccess. onActivityResult reads its current directory, so that
     * method must have run before a picker result arrives.
     */
    private FileNavigator externalStorage;

    /**
     * When onExtSdCard is set, the whole path goes to DocumentFileUtils. Otherwise children
     * are removed depth-first, because File.delete only removes empty directories. A path that no
     * longer exists is skipped, and failed deletes are not reported.
     */
    private void deleteFile(File file) {
        if (onExtSdCard) {
            if (file.exists()) {
                // The view keeps its context after the fragment has left, while a deletion may
                // still run.
                DocumentFileUtils.deleteFile(rootView.getContext(), file);
            }
        } else {
            if (file.exists()) {
                // listFiles returns null for a plain file or on an I/O error. In that case the
                // children are not visited, and only the single delete below is tried.
                if (file.isDirectory() && file.listFiles() != null) {
                    File[] files = file.listFiles();
                    for (File child : files) {
                        deleteFile(child);
                    }
                }
                // Runs after the children, so a directory can only be removed once it is empty.
                // Its boolean result is not read.
                file.delete();
            }
        }
    }

    /**
     * The dialog cannot be cancelled by back or by an outside touch, so one of the two buttons has
     * to close it. Select also opens the document-tree picker, whose answer onActivityResult
     * handles.
     */
    private void showSdCardDialog() {
        // A full-screen translucent theme, so the hint layout sets the whole look without a title
        // bar.
        final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(com.renlazo.speedboosterplus.R.layout.file_m_dialog_hint_sd_select);
        dialog.getWindow().getAttributes().windowAnimations = com.renlazo.speedboosterplus.R.style.dialog;
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Button cancle = (Button) dialog.findViewById(com.renlazo.speedboosterplus.R.id.cancle);
        Button select = (Button) dialog.findViewById(com.renlazo.speedboosterplus.R.id.select);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Request code 546 must match the check in onActivityResult, which reads the
                // granted tree URI.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 546);
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * onPreExecute runs on the UI thread. It lists the app folders, empties junkItems and builds a
     * new list view and adapter. doInBackground walks the folders, onProgressUpdate raises the
     * shown count after each find, and onPostExecute sets the final count.
     */
    private void scanJunkFiles() {
        new AsyncTask<Void, Long, Void>() {
            long totalCacheSize;
            File[] dataDirs;
            File androidDataDir;
            ArrayList<JunkAppInfo> installedApps;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Each child of Android/data is expected to be named after a package, and
                // addCacheItem relies on that to match folders to apps.
                androidDataDir = new File(FileUtils.getPrimaryStoragePath() + "/Android/data");
                // Null when the folder is missing or cannot be read. doInBackground then finds
                // nothing and the adapter gets an empty list.
                dataDirs = androidDataDir.listFiles();
                // A scan of a view built again starts from an empty list.
                junkItems.clear();

                // Replaces junkAdapter, so the adapter that doInBackground fills later is the one
                // attached to this new list.
                setupAppsList();
                loadingUpperView.startCountUp();
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                totalCacheSize += values[0];
                // The count comes from getTotalSize over junkItems, not from the reported size. A
                // folder that matched no installed app still sends progress but adds nothing. The
                // byte total is cut down to whole MB, so 5,500,000 bytes shows as 5.
                loadingUpperView.setMaxCount(getTotalSize() / (1024 * 1024));
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Stops the loading animation first, then sets the final whole-MB total from the
                // finished list.
                loadingUpperView.setStopAnimation(true);
                loadingUpperView.setMaxCount(getTotalSize() / (1024 * 1024));
            }

            @SuppressWarnings("ConstantConditions")
            @Override
            protected Void doInBackground(Void... voids) {
                // The view's context, as the fragment may have left before a queued scan starts.
                Context context = rootView.getContext();
                installedApps = AppUiHelper.getInstalledApps(context, false);

                if (dataDirs != null) {
                    for (File path : dataDirs) {
                        // Null for entries that are not directories, which skips them.
                        File[] files = path.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                // Only these three spellings match, in the folder's own name.
                                if (file.getName().contains("cache") || file.getName().contains("Cache") || file.getName().contains("CACHE")) {
                                    long size = FileUtils.getFolderSize(file);
                                    // Keeps only folders strictly larger than 100000 bytes. A
                                    // folder of exactly 100000 bytes is skipped, and one of 150000
                                    // bytes is kept.
                                    if (size > 100000) {
                                        addCacheItem(size, file.getAbsolutePath());
                                        // Progress is published after the item is added, so
                                        // getTotalSize in onProgressUpdate can already include
                                        // this folder.
                                        publishProgress(size);
                                    }
                                }
                            }
                        }
                    }
                }
                // The loop below only catches duplicates that the sort places next to each other.
                // Of each pair it keeps the later entry, and i-- checks the same index again after
                // the shift. addCacheItem adds a new entry per matching folder, so an app with two
                // cache folders is listed twice, once for each folder.
                Collections.sort(junkItems);
                // Drop neighbouring entries of the same folder after sorting
                for (int i = 0; i < junkItems.size() - 1; i++) {
                    if (junkItems.get(i).getPath().equals(junkItems.get(i + 1).getPath())) {
                        junkItems.remove(i);
                        // When i is 0 this steps to -1, and the loop increment brings it back to 0
                        // to compare the shifted pair.
                        i--;
                    }
                }

                // The adapter gets its own copy, which no later scan changes on its worker thread.
                junkAdapter.setItems(new ArrayList<>(junkItems));
                return null;
            }

            // The installed app whose package name is the folder's parent takes the folder, in an
            // entry of its own. A path matching no app is ignored. New entries start out selected.
            private void addCacheItem(long size, String absolutePath) {
                // A linear search over the installed apps for each cache folder found.
                for (int i = 0; i < installedApps.size(); i++) {
                    JunkAppInfo app = installedApps.get(i);
                    // For .../Android/data/com.example/cache the parent name is com.example, which
                    // must equal the package name exactly.
                    if (new File(absolutePath).getParentFile().getName().equals(app.getPackageName())) {
                        JunkAppInfo junkAppInfo = new JunkAppInfo();
                        junkAppInfo.setAppName(app.getAppName());
                        junkAppInfo.setPackageName(app.getPackageName());
                        junkAppInfo.setSelected(true);
                        junkAppInfo.setPath(absolutePath);
                        junkAppInfo.setSize(size);
                        junkItems.add(junkAppInfo);
                        // Stops at the first matching app, so a folder gives at most one entry.
                        break;
                    }
                }
            }
        }.execute();
    }

    /**
     * Builds a new list view and adapter on each scan. The select-all box and the adapter's
     * callback both refresh the "selected / total MB" text from junkItems.
     */
    private void setupAppsList() {
        // Inflated without a parent. It gets one only when the count-up finish listener adds it to
        // the lower layout.
        appsListView = LayoutInflater.from(getContext()).inflate(com.renlazo.speedboosterplus.R.layout.junk_fragment_apps_list_view, null);
        CheckBox selectAllCB = (CheckBox) appsListView.findViewById(com.renlazo.speedboosterplus.R.id.app_list_sellect_all_check_icon);
        selectAllCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sets the flag on every item in junkItems. The adapter's own copy shows it only
                // if it holds the same item objects.
                for (int i = 0; i < junkItems.size(); i++) {
                    junkItems.get(i).setSelected(isChecked);
                }
                junkAdapter.notifyDataSetChanged();
                // Both figures are whole MB from integer division, so 1,900,000 bytes selected
                // shows as 1.
                long selectedSize = (getSelectedSize() / (1024 * 1024));
                long totalSize = (getTotalSize() / (1024 * 1024));
                selectedCacheText.setText(selectedSize + " / " + totalSize + " MB");
            }
        });
        ListView junkFileListView = (ListView) appsListView.findViewById(com.renlazo.speedboosterplus.R.id.junk_file_application_list_view);
        junkAdapter = new JunkAppAdapter(getContext()) {
            @Override
            public void onSelectionChanged(long size) {
                // The upper view's count follows the selected total rather than the full total, so
                // unchecking items lowers it.
                loadingUpperView.setMaxCount(getSelectedSize() / (1024 * 1024));
                long selectedSize = (getSelectedSize() / (1024 * 1024));
                long totalSize = (getTotalSize() / (1024 * 1024));
                selectedCacheText.setText(selectedSize + " / " + totalSize + " MB");
            }
        };
        junkFileListView.setAdapter(junkAdapter);
    }

    private MainActivity getMainActivity() {
        // The cast assumes the host is MainActivity. Any other host throws ClassCastException when
        // a menu or home button is pressed.
        return (MainActivity) getActivity();
    }

    /**
     * Sum in bytes over every scanned item, selected or not. An empty list gives 0.
     */
    private long getTotalSize() {
        long size = 0;
        for (int i = 0; i < junkItems.size(); i++) {
            size += junkItems.get(i).getSize();
        }
        return size;
    }

    /**
     * Same sum as getTotalSize, restricted to items whose selected flag is set.
     */
    private long getSelectedSize() {
        long size = 0;
        for (int i = 0; i < junkItems.size(); i++) {
            if (junkItems.get(i).isSelected()) {
                size += junkItems.get(i).getSize();
            }
        }
        return size;
    }

    /**
     * onExtSdCard becomes true whenever the storage path is on an external SD card, even
     * before a tree URI is stored. Deletion then goes through DocumentFileUtils. An empty stored
     * URI, or one without access to the directory, brings up the dialog.
     */
    private void checkExtSdCardAccess() {
        // Checks the same base path that the scan reads, so deletions and the access check agree
        // on one volume.
        File storageDirectory = new File(FileUtils.getPrimaryStoragePath());
        externalStorage = new FileNavigator(storageDirectory, getContext());
        if (ExtStorageUtils.isOnExtSdCard(getContext(), externalStorage.getCurrentDir())) {
            onExtSdCard = true;
            // The key is shared with onActivityResult, which stores the picked tree URI under it.
            String uriStr = PreferenceStore.getString("keyUriExtSdCard", getContext());
            if (uriStr.equals("") || !DocumentFileUtils.checkTreeUriAccess(getContext(), externalStorage.getCurrentDir(), uriStr)) {
                showSdCardDialog();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // cleaningCircleView is found in onViewCreated, so this relies on the view having been
        // created.
        cleaningCircleView.pauseAnimation();
    }

    /**
     * menuIcon is assigned in onViewCreated, so a call before the view exists finds it null.
     */
    public void showMinimizeIcon() {
        menuIcon.setImageResource(com.renlazo.speedboosterplus.R.drawable.menu_minimize_icon);
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Matches the request code sent from the SD card dialog's Select button. Other codes only
        // reach the super call.
        if (requestCode == 546) {
            if (resultCode == Activity.RESULT_OK) {
                // Get Uri from Storage Access Framework.
                Uri treeUri = resultData.getData();
                // Checks the pick against the same directory that checkExtSdCardAccess tested, so
                // a tree for another volume or folder fails here.
                if (DocumentFileUtils.checkTreeUriAccess(getContext(), externalStorage.getCurrentDir(), treeUri.toString())) {
                    Toast.makeText(getContext(), "Permission granted..!", Toast.LENGTH_LONG).show();
                    PreferenceStore.putString("keyUriExtSdCard", treeUri.toString(), getContext());
                    int takeFlags = resultData.getFlags();
                    // Keeps only the read and write grant bits from the result, which are the ones
                    // takePersistableUriPermission accepts.
                    takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Keep access to the selected tree across restarts.
                    getContext().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                    // Returns so that a good pick skips the error toast and the repeated dialog
                    // below.
                    return;
                }
            }
            // Reached when the picker is cancelled or the pick fails the check. The dialog then
            // opens again until the user chooses Cancel.
            Toast.makeText(getContext(), "Wrong selection..!", Toast.LENGTH_LONG).show();
            showSdCardDialog();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs first so that onExtSdCard is settled before any deletion can start.
        checkExtSdCardAccess();
        // rootView is the view returned from onCreateView, so these lookups search the same tree
        // as the view parameter.
        menuIcon = (ImageView) rootView.findViewById(com.renlazo.speedboosterplus.R.id.junk_file_loading_screen_menu_icon);
        moreIcon = (ImageView) rootView.findViewById(com.renlazo.speedboosterplus.R.id.junk_file_loading_screen_more_icon);

        TextView junkFragmentHeaderText = (TextView) rootView.findViewById(com.renlazo.speedboosterplus.R.id.junk_file_header_txt);
        junkFragmentHeaderText.setTypeface(AppUiHelper.getBoldFont(getContext()));

        selectedCacheText = (TextView) rootView.findViewById(com.renlazo.speedboosterplus.R.id.textViewCacheSelected);
        selectedCacheText.setTypeface(AppUiHelper.getBoldFont(getContext()));

        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().toggleMenu();
            }
        });

        final LinearLayout loadingLowerLayout = (LinearLayout) rootView.findViewById(com.renlazo.speedboosterplus.R.id.junk_fragment_lower_view_layout_loading_icon_layout);
        final LinearLayout upperLayout = (LinearLayout) rootView.findViewById(com.renlazo.speedboosterplus.R.id.junk_fragment_upper_view_layout);
        final LinearLayout lowerAppsListLayout = (LinearLayout) rootView.findViewById(com.renlazo.speedboosterplus.R.id.junk_fragment_lower_view_apps_list_layout);
        final LinearLayout belowRocketLayout = (LinearLayout) rootView.findViewById(com.renlazo.speedboosterplus.R.id.junk_file_loading_below_rocket_layout);
        final RelativeLayout appListParentLayout = (RelativeLayout) rootView.findViewById(com.renlazo.speedboosterplus.R.id.junk_file_loading_app_list_parent_layout);
        final ImageView boostBgIcon = (ImageView) rootView.findViewById(com.renlazo.speedboosterplus.R.id.junk_file_boost_bg_icon);
        final ImageView rocketImage = (ImageView) rootView.findViewById(com.renlazo.speedboosterplus.R.id.junk_file_screen_rocket_image);
        cleaningCircleView = (JunkFragmentCleaningCircleView) rootView.findViewById(com.renlazo.speedboosterplus.R.id.junkFragmentCleaningCircleView);
        // The cleaning view's home button sends the user back to the host activity's home screen.
        cleaningCircleView.setHomeButtonClickListener(new JunkFragmentCleaningCircleView.HomeButtonClickListener() {
            @Override
            public void onHomeButtonClick() {
                getMainActivity().goToHome();
            }
        });

        // The rocket starts at half size. Later scale animations multiply this, so 1 to 3 takes it
        // from 0.5 to 1.5 of its size on screen.
        rocketImage.setScaleX(0.5f);
        rocketImage.setScaleY(0.5f);

        // Updates layoutHeight on every layout pass of this layout, so the rocket offsets below
        // use its latest height.
        belowRocketLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                layoutHeight = (bottom - top);
            }
        });

        starBackgroundView = (BackgroudStarView) rootView.findViewById(com.renlazo.speedboosterplus.R.id.backgroudStarView1);
        loadingUpperView = (JunkFileFragmentLoadingUpperView) rootView.findViewById(com.renlazo.speedboosterplus.R.id.junkFileFragmentLoadingUpperView1);

        // The count-up is started here and again in the scan's onPreExecute, so it is running
        // while the view is set up.
        loadingUpperView.startCountUp();
        // When the count-up ends, the loading icons are hidden and the upper part shrinks to 0.8
        // about its top centre. The apps list is added and the size text and rocket area are
        // shown.
        loadingUpperView.setNumberAnimationFinishListener(new JunkFileFragmentLoadingUpperView.NumberAnimationFinishListener() {
            @Override
            public void onCountUpFinished() {
                starBackgroundView.changeColor(getResources().getColor(com.renlazo.speedboosterplus.R.color.side_menu_bg_color));
                ScaleAnimation scaleAnimation = new ScaleAnimation(
                        1, 0.8f, //Start and end values for the X axis scaling
                        1, 0.8f, //Start and end values for the Y axis scaling
                        Animation.RELATIVE_TO_SELF, 0.5f, //Pivot point of X scaling
                        Animation.RELATIVE_TO_SELF, 0.0f); //Pivot point of Y scaling

                scaleAnimation.setDuration(700);
                scaleAnimation.setFillAfter(true);
                loadingLowerLayout.setVisibility(View.GONE);
                upperLayout.setAnimation(scaleAnimation);
                // Adds the list view built by the latest setupAppsList call, which is the one the
                // scan's adapter fills.
                lowerAppsListLayout.addView(appsListView);
                long selectedSize = (getSelectedSize() / (1024 * 1024));
                long totalSize = (getTotalSize() / (1024 * 1024));
                selectedCacheText.setText(selectedSize + " / " + totalSize + " MB");

                rootView.findViewById(com.renlazo.speedboosterplus.R.id.textViewCacheSelectedLayout).setVisibility(View.VISIBLE);
                belowRocketLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCountDownFinished() {

            }

        });

        // Started after the finish listener is set, since the scan's onPostExecute drives the
        // count that ends the count-up.
        scanJunkFiles();

        // Reacts only to ACTION_UP, so the whole sequence starts when the finger lifts, not when
        // it touches.
        boostBgIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    boostBgIcon.setVisibility(View.INVISIBLE);
                    // Slides the list parent down by its own full height, which takes it out of
                    // view.
                    TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 1f);
                    translateAnimation.setDuration(700);
                    translateAnimation.setFillAfter(true);
                    appListParentLayout.startAnimation(translateAnimation);
                    starBackgroundView.changeColor(getResources().getColor(com.renlazo.speedboosterplus.R.color.main_screen_bg_color));

                    // Lifts the rocket layout from its place to the centre of the fragment's view,
                    // using the layoutHeight recorded at layout time.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(belowRocketLayout, "translationY", 0, -(view.getHeight() / 2 - layoutHeight / 2));
                    animator.setDuration(700);
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                            // Grows the rocket threefold about its centre while it rises, and
                            // fill-after keeps it at that size.
                            ScaleAnimation scaleAnimation = new ScaleAnimation(
                                    1, 3, //Start and end values for the X axis scaling
                                    1, 3, //Start and end values for the Y axis scaling
                                    Animation.RELATIVE_TO_SELF, 0.5f, //Pivot point of X scaling
                                    Animation.RELATIVE_TO_SELF, 0.5f); //Pivot point of Y scaling
                            scaleAnimation.setDuration(700);
                            scaleAnimation.setFillAfter(true);
                            rocketImage.setAnimation(scaleAnimation);

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            cleaningCircleView.setVisibility(View.VISIBLE);
                            cleaningCircleView.startCleaning();
                            // The count-down runs on its own timer. The deletion task below is not
                            // awaited, so the result can show before deletion ends.
                            loadingUpperView.startCountDown();
                            loadingUpperView.setStopAnimation(false);
                            // Only entries still selected are deleted, each at the one path
                            // recorded for it during the scan, on a worker thread.
                            new AsyncTask<Void, Void, Void>() {
                                // A copy, as a scan of a view built again empties the fragment's list.
                                ArrayList<JunkAppInfo> items = new ArrayList<>(junkItems);

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    for (int i = 0; i < items.size(); i++) {
                                        if (items.get(i).isSelected()) {
                                            deleteFile(new File(items.get(i).getPath()));
                                        }
                                    }
                                    return null;
                                }
                            }.execute();

                            // Replaces the earlier listener, so the end of the count-down drives
                            // the finish and the list setup does not run again.
                            loadingUpperView.setNumberAnimationFinishListener(new JunkFileFragmentLoadingUpperView.NumberAnimationFinishListener() {
                                @Override
                                public void onCountUpFinished() {

                                }

                                @Override
                                public void onCountDownFinished() {
                                    // Stops the cleaning animation and shows the result 100 ms
                                    // after the count reaches its end.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            cleaningCircleView.stopCleaning();
                                            cleaningCircleView.showResult();
                                        }
                                    }, 100);

                                    // Continues from the centred offset to minus the full view
                                    // height, which moves the rocket layout off the top.
                                    ObjectAnimator animator = ObjectAnimator.ofFloat(belowRocketLayout, "translationY", -(view.getHeight() / 2 - layoutHeight / 2), -view.getHeight());
                                    animator.setDuration(700);
                                    animator.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            // Shrinks the rocket from three times back to its half
                                            // size while it leaves the screen.
                                            ScaleAnimation scaleAnimation = new ScaleAnimation(
                                                    3, 1f, //Start and end values for the X axis scaling
                                                    3, 1f, //Start and end values for the Y axis scaling
                                                    Animation.RELATIVE_TO_SELF, 0.5f, //Pivot point of X scaling
                                                    Animation.RELATIVE_TO_SELF, 0.5f); //Pivot point of Y scaling
                                            scaleAnimation.setDuration(700);
                                            scaleAnimation.setFillAfter(true);
                                            rocketImage.setAnimation(scaleAnimation);
                                            cleaningCircleView.finishCleaning();

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // Called only once the exit animation ends, after the
                                            // result is already shown.
                                            FileUtils.onCleanFinished(getActivity());

                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                                    animator.start();
                                }
                            });
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });

                    animator.start();

                }

                // Returning false does not consume the event, so the icon's other touch handling
                // still runs.
                return false;
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logs each time the view is built, which happens again when the fragment returns from the
        // back stack.
        Log.d("Speed Booster", "onCreateView: Junk File");
        // Inflated without a parent. onViewCreated reads rootView, so this must have run first.
        rootView = LayoutInflater.from(getActivity()).inflate(com.renlazo.speedboosterplus.R.layout.junk_file_fragment_main_view, null);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Speed Booster", "onCreate: Junk file");
        // Created once per fragment instance, so a rebuilt view reuses it. That is why the scan
        // empties it first.
        junkItems = new ArrayList<>();
        displayMetrics = new DisplayMetrics();
        AppUiHelper.fillDisplayMetrics(getContext(), displayMetrics);
    }

    /**
     * Same rule as showMinimizeIcon: menuIcon is only set after onViewCreated.
     */
    public void showOptionsIcon() {
        menuIcon.setImageResource(com.renlazo.speedboosterplus.R.drawable.menu_options_white);
    }
}
