/*
 * Holds a File with a selection flag, plus a label, size and modification time that callers fill
 * in through setters.
 */
package com.renlazo.speedboosterplus.filemanager;

import java.io.File;

public class FileEntry2 {
	
	private File file = null;
	private boolean selected = false;
	private String label = "";
	/**
	 * Size and lastModified are not read from the file here; they stay 0 until set.
	 */
	private long size   = 0L;
	private long lastModified = 0L;


	public FileEntry2(File file) {
		
		this.file = file;
		
	}

	public File getFile() {
		return file;
	}
	
	public void setSize(long size) {
		this.size = size;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public boolean isSelected() {
		return selected;
	}

	public long getSize() {
		return size;
	}

	public long getLastModified() {
		return lastModified;
	}

	public String getLabel() {
		return label;
	}

	
	
	
}
