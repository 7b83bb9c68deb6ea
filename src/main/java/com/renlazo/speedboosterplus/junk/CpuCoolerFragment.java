/*
 * Builds a CPU-cooler screen with a temperature reading, a list of user apps and a cooling
 * animation driven by the cooler circle view. onViewCreated picks a temperature source: an ambient
 * sensor, then the older temperature sensor, then the battery broadcast. It then scans installed
 * packages into a JunkAppAdapter and wires the cool-down button to swap the list for the cooling
 * layout. The circle view reports progress through a listener that marshals updates onto the UI
 * thread and finishes the run at 100 %. onPause stops the cooling each time the fragment pauses.
 */
package com.renlazo.speedboosterplus.junk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renlazo.speedboosterplus.MainActivity;
import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.util.JunkAppAdapter;
import com.renlazo.speedboosterplus.util.JunkAppInfo;
import com.renlazo.speedboosterplus.util.AppUiHelper;
import com.renlazo.speedboosterplus.views.BackgroudStarViewCpuCooler;
import com.renlazo.speedboosterplus.views.CPUCoolerCircleView;

import java.util.ArrayList;
import java.util.List;

public class CpuCoolerFragment extends Fragment {

    private DisplayMetrics displayMetrics;
    private ImageView menuIcon;
    private ImageView moreIcon;
    private CPUCoolerCircleView coolerCircleView;
    private BackgroudStarViewCpuCooler starView;

    private View rootView;

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the cooling run on every pause, whether or not one is in progress.
        coolerCircleView.stopCooling();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Every lookup uses rootView, which onCreateView assigns before this callback runs.
        super.onViewCreated(view, savedInstanceState);

        TextView cpuTempTextView = (TextView) rootView.findViewById(R.id.textViewCpuTemp);
        Typeface typeface = AppUiHelper.getBoldFont(getContext());
        cpuTempTextView.setTypeface(typeface);

        SensorManager sensorManager = (SensorManager) getMainActivity().getSystemService(Context.SENSOR_SERVICE);

        Sensor temperatureSensor = null;
        // TYPE_AMBIENT_TEMPERATURE exists only from API 14. On older devices, or where no such
        // sensor exists, the deprecated TYPE_TEMPERATURE is tried next.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            temperatureSensor =  sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) ;
        }
        if(temperatureSensor == null) {
            temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE) ;
        }
        // no temperature sensor: show the battery temperature instead
        if(temperatureSensor == null) {
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryInfo = getMainActivity().registerReceiver(null,batteryFilter);
            int tempValue = batteryInfo.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            float temp = ((float) tempValue) / 10;
            cpuTempTextView.setText(temp + " " + Character.toString('\u00B0')+"C");
        }

        //app list view


        final JunkAppAdapter appAdapter = new JunkAppAdapter(getContext(),true,false);

        ArrayList<JunkAppInfo> userAppList = new ArrayList<>();

        PackageManager pkgMgr = getMainActivity().getPackageManager();
        ActivityManager activityManager = (ActivityManager) getMainActivity().getSystemService(Context.ACTIVITY_SERVICE);

        int size = 0;

        // Flag 0 asks for every installed application without extra metadata. The loop then
        // filters this list down to third-party, non-stopped packages.
        final List<ApplicationInfo> installedApps = pkgMgr.getInstalledApplications(0);
        for(ApplicationInfo info : installedApps) {

            // Skips this app's own package, so it never lists itself.
            if(info.packageName.equals(getMainActivity().getPackageName()))
                continue;

            boolean isUpdatedSystemApp = ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
            boolean isSystemApp = ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);

            // Both preinstalled system apps and system apps that received updates are excluded,
            // leaving only user-installed apps.
            if(isUpdatedSystemApp ||isSystemApp){
                continue;
            }

            // only apps that are not in the stopped state count as running
            boolean isStopped = ((info.flags & ApplicationInfo.FLAG_STOPPED) != 0);
            if(isStopped) {
                continue;
            }


            // Each kept package becomes a JunkAppInfo holding its display label from the package
            // manager and its package name.
            JunkAppInfo appInfo = new JunkAppInfo();
            appInfo.setAppName(info.loadLabel(getMainActivity().getPackageManager()).toString());
            appInfo.setPackageName(info.packageName);

            userAppList.add(appInfo);
            // size is incremented exactly once per added item, so it always equals
            // userAppList.size(); with 7 kept apps the header reads "7 Running Apps".
            size++;

        }

        final TextView runningAppsText = (TextView) rootView.findViewById(R.id.cupCoolerRuningAppsTextView);
        Typeface titleTypeface = AppUiHelper.getLightFont(getContext());
        runningAppsText.setTypeface(titleTypeface);

        runningAppsText.setText(size  +" Running Apps");

        ListView listView = (ListView) rootView.findViewById(R.id.appListView);
        listView.setAdapter(appAdapter);
        // Items are given after the adapter is attached to the list, and the list shows them from
        // this point.
        appAdapter.setItems(userAppList);

        ImageView coolDownButton = (ImageView) rootView.findViewById(R.id.cpuCoolDownBtn);
        // coolerCircleView is assigned further down in onViewCreated. This handler reads the field
        // only on click, by which point it is set.
        coolDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hides the app list, clears the header background to transparent and shows the
                // cooling layout, then starts the rotation and the cooling run.
                rootView.findViewById(R.id.cpuCoolerAppListLayout).setVisibility(View.GONE);
                rootView.findViewById(R.id.cpuScreenHeader).setBackgroundColor(android.graphics.Color.TRANSPARENT);

                rootView.findViewById(R.id.coolingDownLayout).setVisibility(View.VISIBLE);


                coolerCircleView.setIsToDrawScanRotate(true);
                coolerCircleView.startCooling();

            }
        });

        menuIcon = (ImageView) rootView.findViewById(R.id.junk_file_loading_screen_menu_icon);
        moreIcon = (ImageView) rootView.findViewById(R.id.junk_file_loading_screen_more_icon);

        TextView headerText = (TextView) rootView.findViewById(R.id.junk_file_header_txt);
        typeface = AppUiHelper.getBoldFont(getContext());
        headerText.setTypeface(typeface);

        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().toggleMenu();
            }
        });

        moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        LinearLayout lowerViewLayout = (LinearLayout) rootView.findViewById(R.id.junk_fragment_lower_view_layout_loading_icon_layout);
        LinearLayout upperViewLayout = (LinearLayout) rootView.findViewById(R.id.junk_fragment_upper_view_layout);


        starView = (BackgroudStarViewCpuCooler) rootView.findViewById(R.id.backgroudAntiVirusStarView1);

        TextView antiVirusUpperTextView = (TextView) rootView.findViewById(R.id.antiVirusUpperTextView);
        typeface = AppUiHelper.getBoldFont(getContext());
        antiVirusUpperTextView.setTypeface(typeface);


        final TextView subTextView = (TextView) rootView.findViewById(R.id.antiVirusUpperSubTextView);
        typeface = AppUiHelper.getRegularFont(getContext());
        subTextView.setTypeface(typeface);

        final TextView labelTextView = (TextView) rootView.findViewById(R.id.antiVirusLTextView);
        labelTextView.setTypeface(typeface);

        coolerCircleView = (CPUCoolerCircleView) rootView.findViewById(R.id.antiVirusCircleView1);
        // Same progress contract as the scan screen. The float is truncated to an int, so 39.9
        // shows "39 %". The stage texts change only at exactly 40 and 80.
        coolerCircleView.setScanProgressListener(new CPUCoolerCircleView.ScanProgressListener() {
            @Override
            public void onCoolingProgress(final float progress) {
                // Progress may arrive off the main thread, so view updates are routed through
                // runOnUiThread.
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        int intProgress = (int) progress;
                        if(intProgress == 40) {
                            subTextView.setText("Scanning Apps...");
                        }

                        if(intProgress == 80) {
                            subTextView.setText("Scanning File System...");
                        }

                        labelTextView.setText(intProgress + " %");

                        // At exactly 100 the circle is told to draw its success bitmap, its
                        // rotation and cooling are stopped, and the star background changes
                        // colour. Nothing resets these, so the screen stays in its finished state.
                        if(intProgress == 100) {

                            subTextView.setText("Reached Best Condition");
                            labelTextView.setText("SAFE");

                            coolerCircleView.setIsDrawSuccessBitmap(true);

                            coolerCircleView.setIsToDrawScanRotate(false);
                            coolerCircleView.stopCooling();

                            starView.setChangeColor(true);


                        }

                    }
                });
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_* attributes are not applied; the
        // fragment manager attaches the returned view.
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.cup_cooler_file_fragment_main_view, null);
        return rootView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        displayMetrics = new DisplayMetrics();
        // Fills displayMetrics once per creation from the fragment's context.
        AppUiHelper.fillDisplayMetrics(getContext(), displayMetrics);

    }
}
