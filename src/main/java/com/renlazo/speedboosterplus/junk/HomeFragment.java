/*
 * Shows the home screen: a RAM usage circle with a boost action, and buttons that each ask
 * MainActivity to open another screen. onCreateView inflates the root view and adds a button
 * layout chosen by API level. onViewCreated then finds the menu icon, wires the buttons, sets up
 * the RAM view and slides the lower layout into place. A boost starts from the circle or the boost
 * button, animates, frees RAM and ends with a full-screen success dialog. The dialog's closing is
 * reported to FileUtils. The public icon and reset methods rely on fields that onViewCreated sets.
 */
package com.renlazo.speedboosterplus.junk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlazo.speedboosterplus.MainActivity;
import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;
import com.renlazo.speedboosterplus.util.AppUiHelper;
import com.renlazo.speedboosterplus.views.HomeScreenRamCircleView;
import com.renlazo.speedboosterplus.views.HomeScreenRocketView;
import com.renlazo.speedboosterplus.views.WaveView;

public class HomeFragment extends androidx.fragment.app.Fragment {

    /**
     * Set in setupRamView. resetRamView uses it, so it depends on the view having been built.
     */
    private HomeScreenRamCircleView ramCircleView;
    /**
     * Milliseconds for the lower layout's slide-in.
     */
    private final int animationDuration = 800;
    /**
     * showMiniMenuIcon and showHomeMenuIcon switch it between two drawables.
     */
    private ImageView leftMenuIcon;
    private View rootView;

    /**
     * The close button dismisses the dialog, and both the dismiss and cancel listeners report to
     * FileUtils.onBoostDialogClosed.
     */
    private void showBoostSuccessDialog(){
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.boost_success_dialog);
        Window window = dialog.getWindow();
        // windowAnimations takes a style resource that sets the dialog window's enter and exit
        // animations.
        window.getAttributes().windowAnimations = R.style.success_dialog;

        TextView headerText = (TextView) dialog.findViewById(R.id.textView1);
        TextView smallText = (TextView) dialog.findViewById(R.id.textView2);

        AppUiHelper.applyBoldFont(getContext(),headerText);
        AppUiHelper.applyRegularFont(getContext(),smallText);

        View closeBtn = dialog.findViewById(R.id.closeDialogBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                FileUtils.onBoostDialogClosed(getMainActivity());
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                FileUtils.onBoostDialogClosed(getMainActivity());
            }
        });

        dialog.show();
    }

    /**
     * clearAnimation stops any running slide first, so a new call restarts it from the beginning.
     */
    private void animateLowerLayout(){
        LinearLayout lowerLayout = (LinearLayout) rootView.findViewById(R.id.homescreen_view_relative_layout_lower_layout);
        lowerLayout.clearAnimation();
        // Y moves from 1.0 of the layout's own height below its place back to 0, while X stays
        // fixed. The layout rises into position over animationDuration.
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(animationDuration);
        lowerLayout.startAnimation(animation);
    }

    /**
     * The cast throws ClassCastException if the host activity is not a MainActivity.
     */
    private MainActivity getMainActivity(){
        return (MainActivity) getActivity();
    }

    /**
     * Every id is looked up in rootView, which holds the API-specific button layout attached in
     * onCreateView. Each button passes a fixed index to MainActivity.openScreen, and that index
     * picks the target screen.
     */
    private void setupButtonListeners(){
        LinearLayout leftMenuIconLayout = (LinearLayout) rootView.findViewById(R.id.home_screen_left_menu_icon_layout);
        leftMenuIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().toggleMenu();
            }
        });


        ImageView junkHomeScreenButtonImage = (ImageView) rootView.findViewById(R.id
                .home_screen_junk_button_image);
        junkHomeScreenButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().openScreen(0);
            }
        });

        ImageView storageHomeScreenButtonImage = (ImageView) rootView.findViewById(R.id
                .home_screen_storage_button_image);
        storageHomeScreenButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().openScreen(1);
            }
        });


        ImageView batterySaverHomeScreenButtonImage = (ImageView) rootView.findViewById(R.id
                .home_screen_battery_saver_button_image);
        batterySaverHomeScreenButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().openScreen(2);
            }
        });

        ImageView appManagerHomeScreenButtonImage = (ImageView) rootView.findViewById(R.id
                .home_screen_app_manager_button_image);
        appManagerHomeScreenButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().openScreen(3);
            }
        });

        ImageView appLockHomeScreenButtonImage = (ImageView) rootView.findViewById(R.id
                .home_screen_app_lock_button_image);
        appLockHomeScreenButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The indexes do not follow button order: app lock uses 6, anti-virus 7, CPU
                // cooler 8 and file explorer 9.
                getMainActivity().openScreen(6);
            }
        });

        ImageView moreHomeScreenButtonImage = (ImageView) rootView.findViewById(R.id
                .home_screen_more_button_image);
        moreHomeScreenButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Perform empty action
            }
        });

        ImageView cpuCoolerHomeButtonImage = (ImageView) rootView.findViewById(R.id
                .home_screen_cpu_cooler_button_image);
        cpuCoolerHomeButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().openScreen(8);
            }
        });

        ImageView antiVirusHomeButtonImage = (ImageView) rootView.findViewById(R.id
                .home_screen_anti_virus_button_image);
        antiVirusHomeButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().openScreen(7);
            }
        });

        ImageView fileExplorerHomeButtonImage = (ImageView) rootView.findViewById(R.id
                .home_screen_file_explorer_button_image);
        fileExplorerHomeButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().openScreen(9);
            }
        });

        // This is the same id as moreHomeScreenButtonImage. A view keeps only its last click
        // listener, so a click on it opens screen 5.
        ImageView moreLayoutHomeButtonImage = (ImageView) rootView.findViewById(R.id
                .home_screen_more_button_image);
        moreLayoutHomeButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().openScreen(5);
            }
        });
    }

    /**
     * Shows the current used RAM percentage, then lets either the circle or the boost button start
     * a boost. The circle reports the boost's start and end through its listener.
     */
    private void setupRamView(){
        final WaveView waveView = (WaveView) rootView.findViewById(R.id.waveView1);
        final HomeScreenRocketView rocketView = (HomeScreenRocketView) rootView.findViewById(R.id.rocketView1);
        ramCircleView = (HomeScreenRamCircleView) rootView.findViewById(R.id.homeScreenRamCircleView1);
        ramCircleView.setAndAnimatePercentageTextOfRam(FileUtils.getUsedRamPercentage(getContext()));
        ramCircleView.setHomeScreenRamViewAnimationListener(new HomeScreenRamCircleView.RamViewAnimationListener() {
            @Override
            public void onBoostFinished() {
                // The dialog opens only once the circle reports that the boost has finished.
                showBoostSuccessDialog();
            }

            @Override
            public void onBoostStarted() {
                // The wave and rocket views go to the circle, which animates them during the
                // boost. RAM is freed right after that animation is started.
                ramCircleView.animateBoost(waveView,rocketView);
                FileUtils.freeRam(getContext());
            }
        });
        ramCircleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ramCircleView.startBoost();
            }
        });

        ImageView boostBtnCircle = (ImageView) rootView.findViewById(R.id.boostBtnHome);
        boostBtnCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does the same as tapping the circle.
                ramCircleView.startBoost();
            }
        });
    }


    /**
     * Only valid after onViewCreated has run, because leftMenuIcon is assigned there.
     */
    public void showMiniMenuIcon(){
        leftMenuIcon.setImageResource(R.drawable.home_left_menu_mini_icon);
    }

    /**
     * Like showMiniMenuIcon, this needs onViewCreated to have set leftMenuIcon.
     */
    public void showHomeMenuIcon(){
        leftMenuIcon.setImageResource(R.drawable.upper_side_menu_home_screen);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assigned before the other setup steps, so the public icon methods work once this method
        // has run.
        leftMenuIcon = (ImageView) rootView.findViewById(R.id.home_screen_left_menu_icon);
        setupButtonListeners();
        setupRamView();
        // Runs every time the view is created, so the slide plays each time this screen is
        // rebuilt.
        animateLowerLayout();
    }

    /**
     * Needs setupRamView to have run; until then ramCircleView is null.
     */
    public void resetRamView(){
        ramCircleView.reset();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Speed Booster","onCreateView: home fragment");
        // Inflated without a parent. The returned view is attached by the fragment system.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.home_screen_fragment_view,null);

        //Inflate buttons layout.
        LinearLayout buttonsParentLayout = (LinearLayout) rootView.findViewById(R.id.layoutForButtons);
        // Inflating into buttonsParentLayout attaches the buttons, so setupButtonListeners can
        // find their ids from rootView. API 26 and up, 21 to 25, and below 21 each use their own
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            LayoutInflater.from(getContext()).inflate(R.layout.home_screen_buttons_view_26, buttonsParentLayout);
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                LayoutInflater.from(getContext()).inflate(R.layout.home_screen_buttons_view_21, buttonsParentLayout);
            else
                LayoutInflater.from(getContext()).inflate(R.layout.home_screen_buttons_view_19, buttonsParentLayout);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Speed Booster","onCreate: homeFragment");
    }
}
