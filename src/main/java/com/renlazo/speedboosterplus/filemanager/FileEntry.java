/*
 * Holds one file for a list row together with its checked and hidden flags; a new entry starts
 * with no file and both flags false.
 */
package com.renlazo.speedboosterplus.filemanager;

import java.io.File;
import java.io.Serializable;

public class FileEntry implements Serializable
{
  private boolean checked = false;
  private File file = null;
  private boolean hidden = false;

  public File getFile()
  {
    return file;
  }

  public void setChecked(boolean checked)
  {
    this.checked = checked;
  }

  public void setFile(File file)
  {
    this.file = file;
  }

  public void setHidden(boolean hidden)
  {
    this.hidden = hidden;
  }

  public boolean isChecked()
  {
    return checked;
  }

  public boolean isHidden()
  {
    return hidden;
  }
}
