/*
 * Shows battery level, temperature and charging state, and runs a one-shot "optimize" animation
 * flow. onCreate registers a BatteryChangeReceiver for ACTION_BATTERY_CHANGED, and onDestroy
 * unregisters it. onViewCreated calls updateBatteryInfo, which looks up the text and battery views
 * into fields and fills them once from the sticky battery broadcast. Later broadcasts go to the
 * receiver, which refreshes those same fields, so it depends on updateBatteryInfo having assigned
 * them. Pressing optimize calls FileUtils.optimize and swaps the visible layouts. When the
 * optimizing view reports completion, its listener shows the success layout.
 */
package com.renlazo.speedboosterplus.junk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renlazo.speedboosterplus.MainActivity;
import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.appusage.AppsUsageActivity;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;
import com.renlazo.speedboosterplus.util.AppUiHelper;
import com.renlazo.speedboosterplus.util.BatteryStateModel;
import com.renlazo.speedboosterplus.views.BackgroudStarView;
import com.renlazo.speedboosterplus.views.BatteryManagerBatteryView;
import com.renlazo.speedboosterplus.views.BatterySaverOpmizingView;

public class BatteryManagerFragment extends Fragment {

    private ImageView menuIcon;
    /**
     * Held in a field so that onDestroy can unregister the exact instance onCreate registered;
     * registration and unregistration use the same getContext().
     */
    private BatteryChangeReceiver batteryReceiver;
    private BatteryManagerBatteryView batteryView;
    private TextView percentageText;
    private View chargingLayout;
    private TextView remainingTimeText;
    private BatterySaverOpmizingView optimizingView;
    private TextView extendedTimeText;
    /**
     * Replaced with a fresh model on every broadcast, so it always reflects only the most recent
     * intent.
     */
    private BatteryStateModel batteryState;

    private View rootView;

    private BackgroudStarView starView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Speed Booster","onCreate: battery");
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryChangeReceiver();
        // Registered against the fragment's context for the whole onCreate–onDestroy span, longer
        // than the view's lifetime.
        getContext().registerReceiver(batteryReceiver,batteryFilter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getContext().unregisterReceiver(batteryReceiver);
    }

    /**
     * menuIcon is only assigned in onViewCreated, so this and setMenuIconOptions must not be
     * called before the view exists.
     */
    public void setMenuIconMinimize() {
        menuIcon.setImageResource(R.drawable.menu_minimize_icon);
    }

    public void setMenuIconOptions() {
        menuIcon.setImageResource(R.drawable.menu_options_white);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Speed Booster","onCreateView : battery");
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.battery_manager_main_view,null);
        starView = (BackgroudStarView) rootView.findViewById(R.id.battery_manager_bg_star_view);
        // The star background starts with the side-menu colour. optimizeClick later switches it to
        // white.
        starView.setBgColor(getContext().getResources().getColor(R.color.side_menu_bg_color));

        return rootView;
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);




        final LinearLayout batteryInfoLayout = (LinearLayout) rootView.findViewById(R.id.battery_saver_battery_information_layout);

        batteryView = (BatteryManagerBatteryView) rootView.findViewById(R.id.batteryManagerBatteryView);
        optimizingView = (BatterySaverOpmizingView) rootView.findViewById(R.id.batterySaverOpmizingView);

        ImageView homeButton = (ImageView) rootView.findViewById(R.id.battery_saver_home_button_image);

        ImageView appsUsageBtn = (ImageView) rootView.findViewById(R.id.batteryAppUsageBtn);

        // Below API 21 the usage-stats screen is hidden. The click listener is still attached but
        // cannot be reached while the view is GONE.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            appsUsageBtn.setVisibility(View.GONE);
        }

        appsUsageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without usage-access permission the helper's dialog is shown, and the activity
                // is not started on that tap.
                if(!AppUiHelper.hasUsageStatsPermission(getContext())) {
                    AppUiHelper.showUsageAccessDialog(getContext());
                    return;
                }

                Intent intent = new Intent(getContext(), AppsUsageActivity.class);
                startActivity(intent);

            }
        });

        // Must run before the finish-optimize listener is set up, because that listener writes to
        // extendedTimeText, which this call assigns.
        updateBatteryInfo();

        menuIcon = (ImageView) rootView.findViewById(R.id.battery_saver_menu_icon);
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().toggleMenu();
            }
        });

        ImageView optimizeButton = (ImageView) rootView.findViewById(R.id.battery_saver_optimize_button);
        optimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optimizeClick();

            }


            // FileUtils.optimize runs first and synchronously on the UI thread. Only then are the
            // header, button, success and battery-info layouts hidden, leaving only the optimizing
            // text layout visible.
            private void optimizeClick() {
                FileUtils.optimize(getContext());

                starView.setBgColor(getResources().getColor(R.color.white_color));
                rootView.findViewById(R.id.battery_saver_header_bar_layout).setVisibility(View.GONE);

                rootView.findViewById(R.id.battery_saver_optimize_Button_layout).setVisibility(View.GONE);
                rootView.findViewById(R.id.battery_saver_optimize_text_layout).setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.battery_saver_optimize_success_layout).setVisibility(View.GONE);

                batteryInfoLayout.setVisibility(View.GONE);

            }
        });

        // Called by the optimizing view when it finishes. It hides the button and optimizing-text
        // layouts and reveals the success layout in their place.
        optimizingView.setFinishOptimizeListener( new BatterySaverOpmizingView.FinishOptimizeListener() {

            @Override
            public void onFinishOptimize() {

                rootView.findViewById(R.id.battery_saver_optimize_Button_layout).setVisibility(View.GONE);
                rootView.findViewById(R.id.battery_saver_optimize_text_layout).setVisibility(View.GONE);

                rootView.findViewById(R.id.battery_saver_optimize_success_layout).setVisibility(View.VISIBLE);

                extendedTimeText.setText("Optimized!!");

            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving through the home button pops MainActivity's back stack; the receiver
                // stays registered until onDestroy.
                getMainActivity().popBackStack();
            }
        });

    }


    /**
     * Besides filling values, this is where percentageText, extendedTimeText, remainingTimeText
     * and chargingLayout are assigned to fields that the receiver and listeners reuse later.
     */
    private void updateBatteryInfo() {

        percentageText = (TextView) rootView.findViewById(R.id.battery_saver_battery_percentage_text);
        percentageText.setTypeface(AppUiHelper.getBoldFont(getContext()));

        extendedTimeText = (TextView) rootView.findViewById(R.id.battery_manager_extended_time_text_view);
        extendedTimeText.setTypeface(AppUiHelper.getBoldFont(getContext()));

        TextView powerText = (TextView) rootView.findViewById(R.id.battery_saver_battery_power_text);
        powerText.setTypeface(AppUiHelper.getBoldFont(getContext()));

        remainingTimeText = (TextView) rootView.findViewById(R.id.battery_saver_battery_remainig_time_text);
        remainingTimeText.setTypeface(AppUiHelper.getBoldFont(getContext()));

        TextView headerText = (TextView) rootView.findViewById(R.id.battery_saver_header_battery_saver_text);
        headerText.setTypeface(AppUiHelper.getBoldFont(getContext()));

        TextView optimizingText = (TextView) rootView.findViewById(R.id.battery_saver_optimizing_text);
        optimizingText.setTypeface(AppUiHelper.getBoldFont(getContext()));


        chargingLayout = rootView.findViewById(R.id.chargingLayout);


        TextView tempText = (TextView) rootView.findViewById(R.id.battery_saver_battery_temprature_lable_text);
        tempText.setTypeface(AppUiHelper.getBoldFont(getContext()));


        // sticky battery broadcast, read without a receiver
        Intent intent = getMainActivity().registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Missing extras default to 0, which would show "0.0 °C".
        int tempValue = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);



        // reported in tenths of a degree Celsius
        float temp = ((float) tempValue) / 10;

        TextView textViewTemp = (TextView) rootView.findViewById(R.id.battery_saver_battery_temprature_text);
        textViewTemp.setTypeface(AppUiHelper.getBoldFont(getContext()));


        // A raw value of 315 becomes 31.5 and is shown as "31.5 °C"; the char is the degree sign.
        textViewTemp.setText(temp + " " + Character.toString('\u00B0')+"C");

        int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        // Only the CHARGING status shows the charging layout. FULL, DISCHARGING and other statuses
        // hide it and leave remainingTimeText unchanged.
        if(batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
            chargingLayout.setVisibility(View.VISIBLE);
            remainingTimeText.setText("Charging...");
        } else {
            chargingLayout.setVisibility(View.GONE);
        }

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float batteryPct = 0;
        // Both extras default to -1, and a level of 0 or anything missing leaves the result at 0.
        // For level 45 and scale 100 the result is 4500/100f = 45.0.
        if(level > 0 && scale > 0) {
            batteryPct = (level * 100) / (float) scale;
        }
        // The cast truncates, so level 2 of scale 3 (66.67) is shown as 66 in both the battery
        // view and the "66%" text.
        batteryView.setBatteryPercentage((int)batteryPct);

        percentageText.setText((int)batteryPct + "%");
    }

    /**
     * Runs on the main thread for each battery change, including the sticky one delivered right
     * after registration. It copies the intent's extras into a new BatteryStateModel and redraws
     * the percentage and charging views from it.
     */
    private class BatteryChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            batteryState = new BatteryStateModel();
            batteryState.setPresent(intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT,false));
            batteryState.setTechnology(intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
            // Missing extras fall back to -1 for plugged, scale and level, and to 0 for health,
            // status, voltage and temperature. Temperature is stored in the raw tenths-of-a-degree
            // form.
            batteryState.setPlugged(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,-1));
            batteryState.setScale(intent.getIntExtra(BatteryManager.EXTRA_SCALE,-1));
            batteryState.setHealth(intent.getIntExtra(BatteryManager.EXTRA_HEALTH,0));
            batteryState.setStatus(intent.getIntExtra(BatteryManager.EXTRA_STATUS,0));
            batteryState.setLevel(intent.getIntExtra(BatteryManager.EXTRA_LEVEL,-1));
            batteryState.setVoltage(intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
            batteryState.setTemperature((intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)));

            int percentage = batteryState.getPercentage();
            batteryView.setBatteryPercentage(percentage);
            percentageText.setText(percentage + "%");

            // getChargingStatus is compared to the exact string "Charging"; any other text hides
            // the charging layout.
            if(batteryState.getChargingStatus().equals("Charging")) {
                chargingLayout.setVisibility(View.VISIBLE);
                remainingTimeText.setText("Charging...");
            } else {
                chargingLayout.setVisibility(View.GONE);
            }
        }
    }
}
