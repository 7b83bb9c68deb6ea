/*
 * Displays storage usage for internal storage, the SD card and, when connected, USB storage, each
 * with a circle view, a line view and used/total text. onCreateView inflates the layout and looks
 * up every view, then onActivityCreated reads the screen width, calls FileUtils.refreshStorage and
 * fills all three blocks with text sized from that width. The USB block is shown or hidden from a
 * static flag in FileManagerHomeScreen, which updateUsbStorage writes when USB state changes from
 * outside the fragment.
 */
package com.renlazo.speedboosterplus.filemanager;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.utils.AdController;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;
import com.renlazo.speedboosterplus.filemanager.views.HomeStorageCircleView;
import com.renlazo.speedboosterplus.filemanager.views.HomeStorageLineView;

import java.io.File;

public class StorageHomeFragment extends Fragment implements AdController {
    /**
     * Display width in pixels, set in onActivityCreated; all text sizes here are fractions of it.
     */
    private int screenWidth;
    private int screenHeight;
    private HomeStorageCircleView sdCardCircleView;
    private HomeStorageLineView sdCardLineView;
    private TextView sdCardSpaceText;
    private TextView sdCardLabel;
    private HomeStorageCircleView deviceCircleView;
    private HomeStorageLineView deviceLineView;
    private TextView deviceSpaceText;
    private TextView deviceLabel;
    private HomeStorageCircleView usbCircleView;
    private HomeStorageLineView usbLineView;
    private TextView usbSpaceText;
    private TextView usbLabel;
    private LinearLayout usbStorageLayout = null;
    private ViewPager viewPager = null;

    /**
     * Every view field stays null until this runs, so updateUsbStorage may only be called once the
     * fragment's view exists.
     */
    private void initViews(View v) {
        sdCardCircleView = v.findViewById(R.id.sdCardCircleView);
        sdCardLineView = v.findViewById(R.id.sdCardLineView);
        sdCardSpaceText = v.findViewById(R.id.sdCardMemorySpaceTextView);
        sdCardLabel = v.findViewById(R.id.sdCardTextView);
        deviceCircleView = v.findViewById(R.id.deviceCircleView);
        deviceLineView = v.findViewById(R.id.deviceLineView);
        deviceSpaceText = v.findViewById(R.id.deviceMemorySpaceTextView);
        deviceLabel = v.findViewById(R.id.deviceStorageTextView);
        usbCircleView = v.findViewById(R.id.usbCircleView);
        usbLineView = v.findViewById(R.id.usbLineView);
        usbSpaceText = v.findViewById(R.id.usbMemorySpaceTextView);
        usbLabel = v.findViewById(R.id.usbTextView);
        usbStorageLayout = v.findViewById(R.id.usbStorageLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Stores the USB state in FileManagerHomeScreen first, so a later onActivityCreated shows or hides
     * the same block. Disconnecting only hides the layout; the old values stay in the views.
     */
    public void updateUsbStorage(boolean usbConnected) {
        FileManagerHomeScreen.setUsbAvailable(usbConnected);
        if (usbConnected) {
            this.usbCircleView.setImageBit(303);
            this.usbCircleView.setSweepAngle(FileUtils.sweepAngle(FileUtils.usbStats(getContext())));
            this.usbLineView.setLineFillPercent(FileUtils.fillPercent(FileUtils.usbStats(getContext())));
            // screenWidth is set in onActivityCreated; before that it is 0 and both sizes come out as 0.
            // The size text is 3.5% of screen width and the label 4.5%, so a 1080 px wide screen
            // gives 37.8 and 48.6.
            FileUtils.setScaledTextSize(this.usbSpaceText, (float) (this.screenWidth * 0.035d));
            FileUtils.setScaledTextSize(this.usbLabel, (float) (this.screenWidth * 0.045d));
            // Used size, then File.separator, then total size, matching the format of the other
            // two blocks.
            this.usbSpaceText.setText(String.format("%s" + File.separator + "%s", FileUtils.formatSize(FileUtils.usedBytes(FileUtils.usbStats(getContext()))), FileUtils.formatSize(FileUtils.totalBytes(FileUtils.usbStats(getContext())))));
            this.usbStorageLayout.setVisibility(View.VISIBLE);
            return;
        }
        // GONE also frees the block's space in the layout, unlike INVISIBLE.
        this.usbStorageLayout.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The view is not attached to the container here; the fragment host adds the returned
        // view. initViews must run before onActivityCreated touches any of the fields.
        View view = layoutInflater.inflate(R.layout.file_m_fragment_home_screen, viewGroup, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // getActivity() must be non-null here; the metrics are read in pixels from the default
        // display.
        WindowManager windowManager = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        this.screenHeight = displayMetrics.heightPixels;
        this.screenWidth = displayMetrics.widthPixels;
        // Called before any of the stats below are read.
        FileUtils.refreshStorage(getContext());
        this.deviceCircleView.setImageBit(5656);
        this.deviceCircleView.setSweepAngle(FileUtils.sweepAngle(FileUtils.internalStats()));
        this.deviceLineView.setLineFillPercent(FileUtils.fillPercent(FileUtils.internalStats()));
        // The same width fractions as the USB block, so every storage block's text scales alike.
        FileUtils.setScaledTextSize(this.deviceSpaceText, (float) (this.screenWidth * 0.035d));
        FileUtils.setScaledTextSize(this.deviceLabel, (float) (this.screenWidth * 0.045d));
        this.deviceSpaceText.setText(String.format("%s" + File.separator + "%s", FileUtils.formatSize(FileUtils.usedBytes(FileUtils.internalStats())), FileUtils.formatSize(FileUtils.totalBytes(FileUtils.internalStats()))));
        this.sdCardCircleView.setImageBit(8787);
        FileUtils.setScaledTextSize(this.sdCardSpaceText, (float) (this.screenWidth * 0.035d));
        FileUtils.setScaledTextSize(this.sdCardLabel, (float) (this.screenWidth * 0.045d));
        // Unlike usbStats, the internal and SD card stats take no context.
        this.sdCardCircleView.setSweepAngle(FileUtils.sweepAngle(FileUtils.sdCardStats()));
        this.sdCardLineView.setLineFillPercent(FileUtils.fillPercent(FileUtils.sdCardStats()));
        this.sdCardSpaceText.setText(String.format("%s" + File.separator + "%s", FileUtils.formatSize(FileUtils.usedBytes(FileUtils.sdCardStats())), FileUtils.formatSize(FileUtils.totalBytes(FileUtils.sdCardStats()))));
        // The flag is static, so a fragment created after a USB change shows the block without
        // updateUsbStorage being called again; this branch does not write the flag itself.
        if (FileManagerHomeScreen.isUsbAvailable()) {
            this.usbCircleView.setImageBit(303);
            this.usbCircleView.setSweepAngle(FileUtils.sweepAngle(FileUtils.usbStats(getContext())));
            this.usbLineView.setLineFillPercent(FileUtils.fillPercent(FileUtils.usbStats(getContext())));
            FileUtils.setScaledTextSize(this.usbSpaceText, (float) (this.screenWidth * 0.035d));
            FileUtils.setScaledTextSize(this.usbLabel, (float) (this.screenWidth * 0.045d));
            this.usbSpaceText.setText(String.format("%s" + File.separator + "%s", FileUtils.formatSize(FileUtils.usedBytes(FileUtils.usbStats(getContext()))), FileUtils.formatSize(FileUtils.totalBytes(FileUtils.usbStats(getContext())))));
            this.usbStorageLayout.setVisibility(View.VISIBLE);
            return;
        }
        this.usbStorageLayout.setVisibility(View.GONE);
    }
}
