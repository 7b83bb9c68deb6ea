package com.renlazo.speedboosterplus.filemanager;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renlazo.speedboosterplus.R;

/**
 * Click handler for the new-folder dialog. It creates the folder and then moves the selection into
 * it in the background.
 */
class FileManagerHomeScreen$21
  implements View.OnClickListener
{
  final FileManagerHomeScreen homeScreen;
  final EditText text;
  final Dialog dialog;

  FileManagerHomeScreen$21(FileManagerHomeScreen paramFileManagerHomeScreen, EditText paramEditText, Dialog paramDialog)
  {
    homeScreen = paramFileManagerHomeScreen;
    text = paramEditText;
    dialog = paramDialog;
  }

  public void onClick(View paramView)
  {
    // A blank or whitespace-only name does nothing and leaves the dialog open. A name that already
    // exists only shows a toast.
    if (!("" + text.getText()).trim().equals(""))
      if (((StorageBrowserFragment)homeScreen.currentFragment).fileExists(("" + text.getText()).trim()))
        Toast.makeText(homeScreen.getApplicationContext(), homeScreen.getResources().getString(R.string.already_exist), Toast.LENGTH_SHORT).show();
      else if (((StorageBrowserFragment)homeScreen.currentFragment).createFolder(("" + text.getText()).trim())) {
        // The dialog closes only once the folder exists. If creation fails, the dialog stays open
        // with an error toast.
        dialog.dismiss();
        new FileManagerHomeScreen$21$1(this).execute(new Void[0]);
        return;
      } else {
        Toast.makeText(homeScreen.getApplicationContext(), homeScreen.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
        return;
      }
  }
}
