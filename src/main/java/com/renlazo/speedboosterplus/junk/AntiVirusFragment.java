/*
 * Runs a simulated malware scan screen whose only progress source is the scan circle view.
 * onCreateView inflates the layout into rootView, and onViewCreated then looks up every widget
 * through that field. It also wires the menu icon to the activity's side menu and drives the scan
 * from a single button. Progress callbacks from the circle view are pushed onto the UI thread and
 * turned into status text. At 100 % they turn the button into a "Done" exit, and onPause halts the
 * scan whenever the fragment leaves the foreground.
 */
package com.renlazo.speedboosterplus.junk;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renlazo.speedboosterplus.MainActivity;
import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.util.AppUiHelper;
import com.renlazo.speedboosterplus.views.AntiVirusCircleView;
import com.renlazo.speedboosterplus.views.BackgroudStarViewAnitvirus;

public class AntiVirusFragment extends Fragment {

    private DisplayMetrics displayMetrics;
    private ImageView menuIcon;
    private ImageView moreIcon;
    private AntiVirusCircleView scanCircleView;
    private BackgroudStarViewAnitvirus starView;
    private View rootView;

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Calls stopScan on every pause, whether or not a scan is running, so a scan does not carry on
     * while the screen is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        scanCircleView.stopScan();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // All lookups below go through rootView rather than the view argument; this relies on
        // onCreateView having stored it, which the fragment lifecycle guarantees.
        super.onViewCreated(view, savedInstanceState);

        menuIcon = (ImageView) rootView.findViewById(R.id.junk_file_loading_screen_menu_icon);
        moreIcon = (ImageView) rootView.findViewById(R.id.junk_file_loading_screen_more_icon);

        TextView headerText = (TextView) rootView.findViewById(R.id.junk_file_header_txt);
        Typeface typeface = AppUiHelper.getBoldFont(getContext());
        headerText.setTypeface(typeface);

        // The menu icon hands control to MainActivity.toggleMenu; getMainActivity casts
        // getActivity(), so this only works while the fragment is hosted by MainActivity.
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

        final LinearLayout lowerViewLayout = (LinearLayout) rootView.findViewById(R.id.junk_fragment_lower_view_layout_loading_icon_layout);
        final LinearLayout upperViewLayout = (LinearLayout) rootView.findViewById(R.id.junk_fragment_upper_view_layout);
        final ImageView scanButton = (ImageView) rootView.findViewById(R.id.scanBtn);

        starView = (BackgroudStarViewAnitvirus) rootView.findViewById(R.id.backgroudAntiVirusStarView1);

        TextView antiVirusUpperTextView = (TextView) rootView.findViewById(R.id.antiVirusUpperTextView);
        typeface = AppUiHelper.getBoldFont(getContext());
        antiVirusUpperTextView.setTypeface(typeface);


        final TextView subTextView = (TextView) rootView.findViewById(R.id.antiVirusUpperSubTextView);
        typeface = AppUiHelper.getRegularFont(getContext());
        subTextView.setTypeface(typeface);

        final TextView labelTextView = (TextView) rootView.findViewById(R.id.antiVirusLTextView);
        labelTextView.setTypeface(typeface);

        scanCircleView = (AntiVirusCircleView) rootView.findViewById(R.id.antiVirusCircleView1);
        // The circle view reports progress as a float through this listener, and all text changes
        // for the scan come from here.
        scanCircleView.setScanProgressListener(new AntiVirusCircleView.ScanProgressListener() {
            @Override
            public void onScanProgress(final float progress) {
                // The callback may arrive off the main thread, and views must only be touched on
                // it. runOnUiThread runs the block at once when already on the UI thread, and
                // otherwise posts it.
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The float is truncated, not rounded, so 79.9 shows "79 %". The stage
                        // messages change only when the truncated value is exactly 40 or 80.
                        int intProgress = (int) progress;
                        if(intProgress == 40) {
                            subTextView.setText("Scanning Apps...");
                        }

                        if(intProgress == 80) {
                            subTextView.setText("Scanning File System...");
                        }

                        labelTextView.setText(intProgress + " %");

                        // Reaching exactly 100 ends the scan: the label is replaced by "SAFE", the
                        // rotation and scan are stopped, and the star background changes colour.
                        if(intProgress == 100) {

                            subTextView.setText("Reached Best Condition");
                            labelTextView.setText("SAFE");

                            scanCircleView.setIsToDrawScanRotate(false);
                            scanCircleView.stopScan();

                            scanButton.setImageResource(R.drawable.btn_done_antivirus);
                            // The "Done" tag is the only state the click handler checks before
                            // isScanning, so after this the next tap leaves the screen instead of
                            // restarting.
                            scanButton.setTag("Done");

                            starView.setChangeColor(true);

                        }

                    }
                });
            }
        });

        scanButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Three outcomes per tap. A "Done" tag pops the back stack. An idle view starts a
                // scan. A running scan is stopped and the texts are reset.
                if(scanButton.getTag()!= null && scanButton.getTag().equals("Done")) {
                    getMainActivity().popBackStack();
                    return;
                }

                // isScanning is asked of the circle view at click time, so the button's image and
                // the real scan state are kept in step only by this branch and the 100 % branch.
                if(!scanCircleView.isScanning()) {

                    subTextView.setText("Malware Scanning...");

                    scanCircleView.setIsToDrawScanRotate(true);
                    scanCircleView.startScan();

                    scanButton.setImageResource(R.drawable.btn_stop_antivirus);

                } else {

                    subTextView.setText("");
                    labelTextView.setText("Start Scanning");

                    scanCircleView.setIsToDrawScanRotate(false);
                    scanCircleView.stopScan();

                    scanButton.setImageResource(R.drawable.btn_start_antivirus);

                }

            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout_* attributes from the XML are not
        // applied; the fragment manager attaches the returned view itself.
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.antivirus_file_fragment_main_view, null);
        return rootView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills displayMetrics from the current context once per fragment creation, before any
        // view exists.
        displayMetrics = new DisplayMetrics();
        AppUiHelper.fillDisplayMetrics(getContext(), displayMetrics);

    }
}
