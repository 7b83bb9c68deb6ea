/*
 * Holds a named group of FileEntry items along with its pinned, selected and expanded flags, all
 * false on creation.
 */
package com.renlazo.speedboosterplus.filemanager;

import java.io.Serializable;
import java.util.Vector;

public class FileGroup implements Serializable
{
  /**
   * Null until setItems is called; the vector is stored by reference, so the caller and this group
   * share it.
   */
  private Vector<FileEntry> items = null;
  private String name = "";
  private boolean pinned = false;
  private boolean selected = false;

  public String getName()
  {
    return name;
  }

  public void setItems(Vector<FileEntry> items)
  {
    this.items = items;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public boolean isExpanded()
  {
    return expanded;
  }

  public void setExpanded(boolean expanded)
  {
    this.expanded = expanded;
  }

  /**
   * Declared after its accessors but still initialised to false like the other flags.
   */
  private boolean expanded = false;

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Vector<FileEntry> getItems()
  {
    return items;
  }
}
