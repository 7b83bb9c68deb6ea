/*
 * Tracks a current directory for browsing: enterDirectory and goToParent move it, listEntries
 * wraps its children as FileEntry2, and createDirectory and createFile add entries inside it.
 * goToParent will not climb above the file-system root or the storage roots FileUtils reports, and
 * returns false there.
 */
package com.renlazo.speedboosterplus.filemanager.browser;

import android.content.Context;

import com.renlazo.speedboosterplus.filemanager.FileEntry2;
import com.renlazo.speedboosterplus.filemanager.utils.AdController;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class FileNavigator implements AdController {

	private File currentDir = null;
	private Context context = null;

	public FileNavigator(File dir, Context context) {

		this.context = context;

		currentDir = dir;

	}

	public File getCurrentDir() {

		return currentDir;

	}

	public void setCurrentDir(File dir) {

		currentDir = dir;

	}

	public void enterDirectory(String folderName) {

		// Nothing checks that the child exists or is a directory; if it is not, listEntries then
		// returns an empty Vector.
		currentDir = new File(currentDir, folderName);

	}

	public boolean goToParent() {

		// At the file-system root getParentFile is null; at the primary, secondary, USB or app
		// storage root the path matches, so the directory stays put and false is returned.
		if (currentDir.getParentFile() != null
				&& !currentDir.getAbsolutePath().equals(FileUtils.getRootPath())
				&& !currentDir.getAbsolutePath().equals(FileUtils.getPrimaryStoragePath())
				&& !currentDir.getAbsolutePath().equals(FileUtils.getSecondaryStoragePath())
				&& !currentDir.getAbsolutePath().equals(FileUtils.getUsbStoragePath())
				&& !currentDir.getAbsolutePath().equals(FileUtils.getAppStoragePath(context))) {

			currentDir = currentDir.getParentFile();
			return true;

		} else {

			return false;

		}

	}

	public boolean createDirectory(String folderName) {

		File newFolder = new File(currentDir, folderName);

		if (!newFolder.exists()) {

			// mkdir creates a single level, so it returns false when intermediate folders are
			// missing; an existing name returns false untouched.
			return newFolder.mkdir();

		} else {

			return false;

		}

	}

	public Vector<FileEntry2> listEntries() {

		File files[] = null;
		Vector<FileEntry2> fileList = new Vector<FileEntry2>();

		if (currentDir != null) {

			files = currentDir.listFiles();

			// listFiles gives null for an unreadable path or a non-directory, leaving the Vector
			// empty; otherwise entries keep listFiles' order.
			if (files != null) {

				for (File file : files) {

					fileList.add(new FileEntry2(file));

				}

			}

		}

		return fileList;

	}

	public boolean createFile(String fileName) {

		File newFile = new File(currentDir, fileName);

		if (!newFile.exists()) {

			try {

				return newFile.createNewFile();

			} catch (IOException e) {

				e.printStackTrace();

			}

		}

		// Reached when the name already exists or creation threw an IOException.
		return false;

	}

}
