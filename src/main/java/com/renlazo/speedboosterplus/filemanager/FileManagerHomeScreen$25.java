package com.renlazo.speedboosterplus.filemanager;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

class FileManagerHomeScreen$25
  implements View.OnClickListener
{
  final FileManagerHomeScreen homeScreen;
  final EditText nameInput;
  final Dialog dialog;
  final EditText newNameInput;

  FileManagerHomeScreen$25(FileManagerHomeScreen paramFileManagerHomeScreen, EditText paramEditText, Dialog paramDialog, EditText paramEditText1)
  {
    homeScreen = paramFileManagerHomeScreen;
    nameInput = paramEditText;
    dialog = paramDialog;
    newNameInput = paramEditText1;
  }

  /**
   * Starts the background rename from the dialog's two fields.
   */
  public void onClick(View paramView)
  {
    String str = ("" + nameInput.getText()).trim();
    // Only the first field is checked. If it is blank, the dialog stays open and nothing starts.
    if (str.equals(""))
      return;
    dialog.dismiss();
    new FileManagerHomeScreen$25$1(this).execute(new Void[0]);
  }
}
