package com.renlazo.speedboosterplus.filemanager;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renlazo.speedboosterplus.R;

/**
 * Renames the selection in the background, using the trimmed text of both input fields.
 */
class FileManagerHomeScreen$25$1 extends AsyncTask<Void, Void, Boolean>
{
  ProgressDialog dialog;
  final FileManagerHomeScreen$25 listener;

  FileManagerHomeScreen$25$1(FileManagerHomeScreen$25 param25)
  {
    listener = param25;
  }

  protected Boolean doInBackground(Void[] paramArrayOfVoid)
  {
    return Boolean.valueOf(((StorageBrowserFragment)listener.homeScreen.currentFragment).renameSelected(("" + listener.nameInput.getText()).trim(), ("" + listener.newNameInput.getText()).trim()));
  }

  protected void onPostExecute(Boolean paramBoolean)
  {
    dialog.dismiss();
    if (paramBoolean.booleanValue())
    {
      Toast.makeText(listener.homeScreen.getApplicationContext(), listener.homeScreen.getResources().getString(R.string.files_renamed), 0).show();
    }
    else
    {
      Toast.makeText(listener.homeScreen.getApplicationContext(), listener.homeScreen.getResources().getString(R.string.operation_failed), 0).show();
    }
    // The selection is cleared and the view refreshed regardless of the result, so no stale checks
    // remain.
    listener.homeScreen.clearSelection();
    ((StorageBrowserFragment)listener.homeScreen.currentFragment).reloadCurrent();
  }

  protected void onPreExecute()
  {
    super.onPreExecute();
    ((StorageBrowserFragment)listener.homeScreen.currentFragment).setReady(false);
    // Not cancelable, so nothing else can happen while the rename runs. onPostExecute dismisses
    // it.
    dialog = new ProgressDialog(listener.homeScreen);
    dialog.setMessage(listener.homeScreen.getResources().getString(R.string.renaming_files));
    dialog.setIndeterminate(true);
    dialog.setCancelable(false);
    dialog.show();
  }
}
