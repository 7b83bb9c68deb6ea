/*
 * Scans installed apps for large caches and shows them as a selectable list behind a loading
 * animation. onCreate makes the shared junkApps list and, when usage access is missing, opens its
 * settings. onCreateView inflates the root view, and onViewCreated wires the header, menu icon and
 * loading views, then starts the scan. The scan's onPreExecute clears junkApps and builds the list
 * view and adapter on the main thread. doInBackground fills junkApps with per-package cache sizes
 * and hands the adapter a copy, while progress updates raise the loading count. The list view
 * joins the lower layout only when the loading view's count-up finishes.
 */
package com.renlazo.speedboosterplus.junk;

import android.annotation.TargetApi;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlazo.speedboosterplus.MainActivity;
import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;
import com.renlazo.speedboosterplus.util.AppUiHelper;
import com.renlazo.speedboosterplus.util.JunkAppAdapter;
import com.renlazo.speedboosterplus.util.JunkAppInfo;
import com.renlazo.speedboosterplus.views.BackgroudStarView;
import com.renlazo.speedboosterplus.views.JunkFileFragmentLoadingUpperView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DeepCleanFragment extends androidx.fragment.app.Fragment {
    /**
     * Lives as long as the fragment instance. The main thread touches it in onPreExecute and the
     * select-all listener, and the scan's worker thread adds to it, sorts it and removes
     * duplicates from it.
     */
    private ArrayList<JunkAppInfo> junkApps;
    private ImageView menuIcon;
    /**
     * Replaced on every scan by setupAppList. doInBackground gives its items to whichever adapter
     * was built just before it.
     */
    private JunkAppAdapter appListAdapter;
    private ImageView moreIcon;
    private BackgroudStarView starView;
    private DisplayMetrics displayMetrics;
    /**
     * Its count-up gates the reveal of the app list. The scan raises its maximum and later stops
     * its animation.
     */
    private JunkFileFragmentLoadingUpperView loadingUpperView;
    /**
     * Built again on every scan in setupAppList, but added to the screen only when the count-up
     * finishes.
     */
    private View appsListView;
    private View rootView;
    private boolean loaded = false;



    /**
     * Runs one AsyncTask. onPreExecute runs on the calling main thread and doInBackground on a
     * worker thread. onProgressUpdate and onPostExecute then run back on the main thread.
     */
    private void startScan() {
        new AsyncTask<Void, Long, Void>() {

            File storageDir;
            File[] storageFiles;
            ArrayList<JunkAppInfo> installedApps;
            // Touched only in onProgressUpdate, so it is only read and written on the main thread.
            long totalCacheBytes = 0;


            // Every listed app starts selected. The path is null for apps found through storage
            // stats.
            private void addJunkApp(JunkAppInfo junkAppInfo, long cacheBytesSize, String folderName) {
                junkAppInfo.setSelected(true);
                junkAppInfo.setPath(folderName);
                junkAppInfo.setSize(cacheBytesSize);
                junkApps.add(junkAppInfo);
            }


            // StorageStatsManager and StorageManager.getStorageVolumes need API 26, which the
            // annotation declares for this method.
            @TargetApi(value = Build.VERSION_CODES.O)
            @Override
            protected Void doInBackground(Void... voids) {

                // The view's context, because the fragment may have left before a queued scan
                // starts, and its getContext is then null.
                Context context = rootView.getContext();
                PackageManager packageManager = context.getPackageManager();
                StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
                StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
                // Stats are queried for the user that runs this process.
                UserHandle userHandle = android.os.Process.myUserHandle();
                installedApps = AppUiHelper.getInstalledApps(context,false);

                // If a package is uninstalled after listing, getApplicationInfo throws
                // NameNotFoundException, which skips only that app. Other failures land in the
                // outer catch and end the loop, so the remaining apps are not queried.
                try {
                    for (JunkAppInfo junkAppInfo : installedApps) {
                        try {
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(junkAppInfo.getPackageName(), 0);
                            // storageUuid names the volume that holds the app's data, and
                            // queryStatsForPackage needs it along with the package name.
                            UUID storageUuid = applicationInfo.storageUuid;
                            StorageStats storageStats = storageStatsManager.queryStatsForPackage(storageUuid, junkAppInfo.getPackageName(), userHandle);
                            long cacheBytes = storageStats.getCacheBytes();

                            // Only caches strictly over 1,000,000 bytes count. A cache of exactly
                            // 1,000,000 bytes is skipped, while 1,000,001 bytes is listed.
                            if (cacheBytes > 1000000) {
                                addJunkApp(junkAppInfo, cacheBytes, null);
                                // Each size is sent to the main thread as soon as it is found, so
                                // the count rises during the scan instead of at the end.
                                publishProgress(cacheBytes);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // sort apps, then remove duplicate entries of the same package
                Collections.sort(junkApps);

                // Compares only neighbours and steps back after a removal. Example: [a, a, a, b]
                // removes index 0, giving [a, a, b], and i returns to 0. It removes index 0 again,
                // giving [a, b], and then stops when a and b differ.
                for (int i = 0; i < junkApps.size() - 1; i++) {
                    if (junkApps.get(i).getPackageName().equals(junkApps.get(i + 1).getPackageName())) {
                        junkApps.remove(i);
                        i--;
                    }
                }

                // The adapter gets its own copy, which no later scan changes on its worker thread.
                appListAdapter.setItems(new ArrayList<>(junkApps));

                return null;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                // Integer division gives whole mebibytes. Example: 1,500,000 + 3,000,000 =
                // 4,500,000 bytes, and 4,500,000 / 1,048,576 shows as 4.
                totalCacheBytes += values[0];
                loadingUpperView.setMaxCount(totalCacheBytes / (1024 * 1024));
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs after doInBackground has returned, so the adapter already holds its items
                // when the animation is told to stop.
                loadingUpperView.setStopAnimation(true);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // File.listFiles returns null when the folder can't be read as a directory.
                storageDir = new File(FileUtils.getPrimaryStoragePath() + "/Android/data");
                storageFiles = storageDir.listFiles();
                // A scan of a view built again starts from an empty list.
                junkApps.clear();
                // This must run here. onPreExecute finishes before doInBackground starts, and
                // doInBackground calls appListAdapter.setItems.
                setupAppList();
            }
        }.execute();
    }

    /**
     * The cast throws ClassCastException if the host activity is not a MainActivity.
     */
    private MainActivity getMainActivity(){
        return (MainActivity) getActivity();
    }

    /**
     * Each call inflates a new list view and makes a new adapter. The previous ones are replaced,
     * not reused.
     */
    private void setupAppList() {
        //Add app list View.
        appsListView = LayoutInflater.from(getContext()).inflate(R.layout
                .deep_junk_fragment_apps_list_view, null);

        CheckBox selectAllCheckBox = (CheckBox) appsListView.findViewById(R.id.app_list_sellect_all_check_icon);
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // new ArrayList in doInBackground copies only references, so these JunkAppInfo
                // objects are the same ones handed to the adapter. notifyDataSetChanged redraws
                // them with the new flags.
                for(int i=0; i<junkApps.size(); i++){
                    junkApps.get(i).setSelected(isChecked);
                }
                appListAdapter.notifyDataSetChanged();
            }
        });

        ListView appListView = (ListView) appsListView.findViewById(R.id.junk_file_application_list_view);
        appListView.setSelector(new ColorDrawable(Color.WHITE));

        appListAdapter = new JunkAppAdapter(getContext(),false,true);
        appListView.setAdapter(appListAdapter);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Speed Booster","onCreate: deep clean");
        // Made once per fragment instance, so the list outlives view rebuilds until onPreExecute
        // empties it.
        junkApps = new ArrayList<>();
        displayMetrics = new DisplayMetrics();
        AppUiHelper.fillDisplayMetrics(getContext(), displayMetrics);
        // queryStatsForPackage needs usage access to read other packages' stats, so the settings
        // screen is opened here. The scan still starts whether or not access is granted.
        if(!AppUiHelper.hasUsageStatsPermission(getContext())){
            AppUiHelper.openUsageAccessSettings(getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Speed Booster","onCreateView : deep clean");
        // Kept in rootView, which onViewCreated and the scan's doInBackground both read.
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout
                .deep_clean_junk_file_fragment_main_view,null);
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        menuIcon = (ImageView) rootView.findViewById(R.id.junk_file_loading_screen_menu_icon);
        moreIcon = (ImageView) rootView.findViewById(R.id.junk_file_loading_screen_more_icon);
        TextView headerTxt = (TextView) rootView.findViewById(R.id.junk_file_header_txt);
        Typeface boldFont = AppUiHelper.getBoldFont(getContext());
        headerTxt.setTypeface(boldFont);

        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().toggleMenu();
            }
        });

        final LinearLayout iconLayout = (LinearLayout) rootView.findViewById
                (R.id.junk_fragment_lower_view_layout_loading_icon_layout);
        final LinearLayout upperLayout = (LinearLayout) rootView.findViewById(R.id.junk_fragment_upper_view_layout);
        final LinearLayout lowerAppListViewLayout = (LinearLayout) rootView.findViewById(R.id.junk_fragment_lower_view_apps_list_layout);
        RelativeLayout appListParentlayout = (RelativeLayout) rootView.findViewById(R.id.junk_file_loading_app_list_parent_layout);
        starView = (BackgroudStarView) rootView.findViewById(R.id.backgroudStarView1);

        loadingUpperView = (JunkFileFragmentLoadingUpperView) rootView.findViewById
                (R.id.junkFileFragmentLoadingUpperView1);
        // The count-up starts before the scan, so the number animates while sizes arrive.
        loadingUpperView.startCountUp();
        loadingUpperView.setNumberAnimationFinishListener(new JunkFileFragmentLoadingUpperView.NumberAnimationFinishListener() {
            @Override
            public void onCountUpFinished() {
                //on animation finishing
                starView.changeColor(getResources().getColor(R.color.side_menu_bg_color));

                // Shrinks from full size to 70% in both axes. The pivot sits at the horizontal
                // centre and the top edge (0.5, 0), so the layout pulls up toward its top.
                ScaleAnimation scaleAnimation = new ScaleAnimation(1f,0.7f,1f,0.7f,
                        Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0f);

                scaleAnimation.setDuration(700);
                // fillAfter keeps the 70% scale once the 700 ms run ends, instead of snapping back
                // to full size.
                scaleAnimation.setFillAfter(true);
                iconLayout.setVisibility(View.GONE);
                upperLayout.setAnimation(scaleAnimation);
                // appsListView is set by startScan's onPreExecute, which runs inside the startScan
                // call below, before execute returns.
                lowerAppListViewLayout.addView(appsListView);
            }

            @Override
            public void onCountDownFinished() {

            }
        });
        startScan();
    }

}
