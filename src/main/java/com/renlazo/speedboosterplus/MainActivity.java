/*
 * Hosts the home screen and routes to each tool. onCreate puts HomeFragment in the container once.
 * openScreen maps an index to one of three outcomes: a fragment that replaces the container's
 * content on the back stack, a separate activity, or the store page. toggleMenu opens or closes
 * the side menu and swaps the icon of the shown fragment when it is one of three known kinds.
 * popBackStack and goToHome undo the replacements, one at a time or all at once.
 */
package com.renlazo.speedboosterplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.renlazo.speedboosterplus.filemanager.FileManagerHomeScreen;
import com.renlazo.speedboosterplus.filemanager.applications.NewAppManagementScreenActivity;
import com.renlazo.speedboosterplus.filemanager.storage_analyzer.StorageDisplayScreenActivity;
import com.renlazo.speedboosterplus.junk.AntiVirusFragment;
import com.renlazo.speedboosterplus.junk.BatteryManagerFragment;
import com.renlazo.speedboosterplus.junk.CpuCoolerFragment;
import com.renlazo.speedboosterplus.junk.DeepCleanFragment;
import com.renlazo.speedboosterplus.junk.HomeFragment;
import com.renlazo.speedboosterplus.junk.JunkFileFragment;
import com.renlazo.speedboosterplus.util.AppUiHelper;

/**
 * The launcher: shows HomeFragment in a container, opens the tools by index, and holds the side
 * menu with the jobs that no screen starts.
 */
public class MainActivity extends AppCompatActivity {

    private View sideMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sideMenu = findViewById(R.id.side_menu);
        // Each side-menu entry calls toggleMenu first. The menu is open when tapped, so this
        // closes it and resets the shown fragment's icon before the new screen appears.
        findViewById(R.id.side_menu_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenu();
                AppUiHelper.openPlayStore(MainActivity.this, true);
            }
        });
        findViewById(R.id.side_menu_sd_card_analysis).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenu();
                startActivity(new Intent(MainActivity.this, StorageDisplayScreenActivity.class)
                        .setAction("sdCardAnalysis"));
            }
        });
        findViewById(R.id.side_menu_deep_clean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenu();
                // Deep clean goes through openScreen like the home list does, so it also lands on
                // the back stack.
                openScreen(4);
            }
        });
        // On recreation the fragment manager restores the HomeFragment it held, so adding another
        // here would stack a second one.
        if (savedInstanceState == null) {
            // Added without addToBackStack, so it stays as the base that back never removes and
            // goToHome returns to.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new HomeFragment(), "home").commit();
        }
    }

    /**
     * Screen indices as HomeFragment lists them: junk 0, storage 1, battery 2, app manager 3,
     * deep clean 4, more 5, app lock 6, antivirus 7, CPU cooler 8, file explorer 9.
     */
    public void openScreen(int index) {
        // An index with no case falls through and nothing opens.
        switch (index) {
            case 0:
                showScreen(new JunkFileFragment());
                break;
            case 1:
                // The analyzer reads the action: "sdCardAnalysis" for the SD card, any other for
                // the internal storage.
                startActivity(new Intent(this, StorageDisplayScreenActivity.class)
                        .setAction("internalStorageAnalysis"));
                break;
            case 2:
                showScreen(new BatteryManagerFragment());
                break;
            case 3:
                startActivity(new Intent(this, NewAppManagementScreenActivity.class));
                break;
            case 4:
                showScreen(new DeepCleanFragment());
                break;
            case 5:
                AppUiHelper.openPlayStore(this, false);
                break;
            case 7:
                showScreen(new AntiVirusFragment());
                break;
            case 8:
                showScreen(new CpuCoolerFragment());
                break;
            case 9:
                startActivity(new Intent(this, FileManagerHomeScreen.class));
                break;
        }
    }

    /**
     * Shows the screen in place of the current one; back returns to it.
     */
    private void showScreen(Fragment screen) {
        // Each call adds one back-stack entry, so after opening two tools in turn, two backs are
        // needed to reach home.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, screen).addToBackStack(null).commit();
    }

    public void toggleMenu() {
        // open is the new state. For example, a GONE menu gives true and becomes visible, and a
        // VISIBLE one becomes GONE.
        boolean open = sideMenu.getVisibility() != View.VISIBLE;
        sideMenu.setVisibility(open ? View.VISIBLE : View.GONE);
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
        // The menu has already toggled, but a fragment without a view has no icon to change, so
        // the method stops here.
        if (shown == null || shown.getView() == null) {
            return;
        }
        // Fragments of other kinds keep their icons. In each of the three pairs, the first call is
        // for an open menu and the second for a closed one.
        if (shown instanceof HomeFragment) {
            if (open) {
                ((HomeFragment) shown).showMiniMenuIcon();
            } else {
                ((HomeFragment) shown).showHomeMenuIcon();
            }
        } else if (shown instanceof JunkFileFragment) {
            if (open) {
                ((JunkFileFragment) shown).showMinimizeIcon();
            } else {
                ((JunkFileFragment) shown).showOptionsIcon();
            }
        } else if (shown instanceof BatteryManagerFragment) {
            if (open) {
                ((BatteryManagerFragment) shown).setMenuIconMinimize();
            } else {
                ((BatteryManagerFragment) shown).setMenuIconOptions();
            }
        }
    }

    public void popBackStack() {
        // The pop is queued, so the previous screen returns after the transaction runs, not by the
        // time this returns.
        getSupportFragmentManager().popBackStack();
    }

    public void goToHome() {
        // Pops every entry inclusive of the first, leaving only the HomeFragment added in
        // onCreate. With an empty stack nothing changes.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
