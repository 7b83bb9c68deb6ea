package com.renlazo.speedboosterplus.filemanager;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renlazo.speedboosterplus.R;

/**
 * Moves the current selection into the folder just created by the new-folder click handler. A
 * progress dialog stays up while the move runs.
 */
class FileManagerHomeScreen$21$1 extends AsyncTask<Void, Void, Boolean> {
  ProgressDialog dialog;
  final FileManagerHomeScreen$21 listener;

  FileManagerHomeScreen$21$1(FileManagerHomeScreen$21 param21) {
    listener = param21;
  }

  protected Boolean doInBackground(Void[] paramArrayOfVoid) {
    // Reads the same trimmed name that the click handler validated and created.
    return Boolean.valueOf(((StorageBrowserFragment)listener.homeScreen.currentFragment).moveSelectedInto(("" + listener.text.getText()).trim()));
  }

  protected void onPostExecute(Boolean paramBoolean) {
    dialog.dismiss();
    if (paramBoolean.booleanValue()) {
      Toast.makeText(listener.homeScreen.getApplicationContext(), listener.homeScreen.getResources().getString(R.string.files_merged), 0).show();
    } else {
      Toast.makeText(listener.homeScreen.getApplicationContext(), listener.homeScreen.getResources().getString(R.string.operation_not_completed), 0).show();
    }
    // Headers are reset and the list is reloaded from the current path whether or not the move
    // succeeded.
    listener.homeScreen.resetHeaders();
    ((StorageBrowserFragment)listener.homeScreen.currentFragment).refreshPath();
    ((StorageBrowserFragment)listener.homeScreen.currentFragment).refreshList(((StorageBrowserFragment)listener.homeScreen.currentFragment).getFiles());
  }

  protected void onPreExecute() {
    super.onPreExecute();
    ((StorageBrowserFragment)listener.homeScreen.currentFragment).setReady(false);
    // Not cancelable, so the user cannot act during the move. onPostExecute dismisses it.
    dialog = new ProgressDialog(listener.homeScreen);
    dialog.setMessage(listener.homeScreen.getResources().getString(R.string.merging_files));
    dialog.setIndeterminate(true);
    dialog.setCancelable(false);
    dialog.show();
  }
}
