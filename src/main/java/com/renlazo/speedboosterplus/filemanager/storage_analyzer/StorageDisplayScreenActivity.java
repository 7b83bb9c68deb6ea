/*
 * Shows the contents of internal or SD-card storage as folders first, then files, each group
 * ordered by size, and lets the user browse into folders, open or delete a single file, or select
 * many entries and delete them. A FileNavigator holds the current directory. After every
 * navigation or deletion, refreshPathDisplay copies its listing into fileItems and reloadList then
 * sorts that vector and measures sizes off the UI thread before installing a new FileListAdapter,
 * so the two are called in that order. Selection lives in each entry's selected flag, mirrored on
 * the checkboxes of visible rows. The visibility of deleteButton marks selection mode for list
 * clicks and the back key. On an SD card, deletion goes through a stored document-tree grant, and
 * the user is asked to pick one when it is missing or does not match.
 */
package com.renlazo.speedboosterplus.filemanager.storage_analyzer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.FileEntry2;
import com.renlazo.speedboosterplus.filemanager.browser.FileNavigator;
import com.renlazo.speedboosterplus.filemanager.utils.AdController;
import com.renlazo.speedboosterplus.filemanager.utils.IconLoader;
import com.renlazo.speedboosterplus.filemanager.utils.DocumentFileUtils;
import com.renlazo.speedboosterplus.filemanager.utils.PreferenceStore;
import com.renlazo.speedboosterplus.filemanager.utils.ExtStorageUtils;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;
import com.renlazo.speedboosterplus.filemanager.views.RoundedBorderDrawable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class StorageDisplayScreenActivity extends Activity implements AdController {

	private TextView totalSpaceText = null, usedSpaceText = null, freeSpaceText = null, headerText = null;
	private EditText pathEditText = null;
	private LinearLayout pathLayout = null;
	private ListView fileListView = null;
	/**
	 * Its visibility doubles as the selection-mode flag: VISIBLE means taps toggle selection, and
	 * GONE means taps open folders or file details.
	 */
	public TextView deleteButton = null;
	public LinearLayout deleteFilesLayout = null;
	/**
	 * Replaced or refilled by setFileItems and reordered in place by sortItems. The adapter built
	 * in reloadList receives this same vector.
	 */
	private Vector<FileEntry2> fileItems = new Vector<FileEntry2>();
	private FileNavigator browser = null;
	/**
	 * Measured once in onCreate and handed to every FileListAdapter that reloadList builds.
	 */
	private int screenWidth = 0;
	/**
	 * Total bytes of all files under the current directory, recomputed in reloadList's background
	 * step and passed to the adapter.
	 */
	private long currentDirSize = 0;
	/**
	 * The loading dialog for reloadList, created once and reused. The SD-card hint's cancel button
	 * also dismisses it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set only by checkSdCardPermission when the current directory lies on the external SD card.
	 * It switches deleteRecursive to the DocumentFileUtils path.
	 */
	private boolean useSafAccess = false;
	/**
	 * Cleared by handleBack while it moves to the parent and set again when reloadList finishes,
	 * so back presses during a reload are ignored.
	 */
	private boolean canGoBack = true;
	/**
	 * Reset to 0 on the UI thread by the selection actions. updateSelectedSize then overwrites it
	 * from its background run.
	 */
	private long selectedSize = 0;
	/**
	 * The latest run of updateSelectedSize. The next run cancels it.
	 */
	private AsyncTask<Void, Void, Void> sizeTask = null;

	/**
	 * string date formatter
	 */
	private String formatDate(long time, String dateFormat) {

		Date date = new Date(time);

		// A new formatter is built on every call, so each pattern string is used only for this one
		// result.
		SimpleDateFormat dateF = new SimpleDateFormat(dateFormat);
		return dateF.format(date);
	}

	final void deleteRecursive(File fileOrDirectory) {
		// On the plain file path, children are deleted depth-first, because File.delete fails on a
		// directory that still has entries.
		if (!this.useSafAccess) {
			if (fileOrDirectory.exists()) {
				// listFiles returns null when the directory cannot be read. Its children are then
				// skipped and only the directory itself is tried.
				if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null)
					for (File child : fileOrDirectory.listFiles())
						deleteRecursive(child);

				// Failure is not reported here. Callers find out by checking exists() afterwards.
				fileOrDirectory.delete();
			}
		} else {
			// On the SD card, the whole file or tree is handed to DocumentFileUtils with this
			// activity as context. No recursion happens here.
			if (fileOrDirectory.exists())
				DocumentFileUtils.deleteFile(this, fileOrDirectory);
		}
	}

	private void openFile(File file) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The authority string must match the FileProvider declared for the app, or getUriForFile
		// throws IllegalArgumentException.
		intent.setData(androidx.core.content.FileProvider.getUriForFile(this,
				"com.renlazo.speedboosterplus.com.renlazo.speedboosterplus.provider", file));
		// The grant flags let the receiving app read and write through the content URI without its
		// own storage permission.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Reached when no installed app handles the file's type, so the user gets a toast
			// instead of a crash.
			Toast.makeText(this, getResources().getString(R.string.no_handler_for_this_file), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only files count toward the total, and directories add nothing themselves. A plain file
	 * passed in yields 0, which is why callers use length() for files. Example: a folder holding a
	 * 100-byte file and a subfolder with a 50-byte file gives 150.
	 */
	private long calculateSize(File fileOrDirectory) {

		long size = 0;

		if (fileOrDirectory.isDirectory()) {
			File[] filesInFolder = fileOrDirectory.listFiles();
			// An unreadable folder lists as null and counts as 0 bytes.
			if (filesInFolder != null) {
				for (File childFile : filesInFolder)
					if (childFile.isDirectory())
						size += calculateSize(childFile);
					else
						size += childFile.length();
			}
		}

		return size;
	}

	//Calls SD card dialog if necessary
	private void checkSdCardPermission() {
		// useSafAccess is set whenever the directory is on the SD card, even when no grant is
		// stored yet. The hint is shown if no tree URI was saved or the saved one does not cover
		// the current directory.
		if (ExtStorageUtils.isOnExtSdCard(this, browser.getCurrentDir())) {
			this.useSafAccess = true;
			String tree = PreferenceStore.getString("keyUriExtSdCard", this);
			if (tree.equals("") || !DocumentFileUtils.checkTreeUriAccess(this, browser.getCurrentDir(), tree)) {
				showSdCardHintDialog();
			}
		}
	}

	private void showSdCardHintDialog() {

		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.file_m_dialog_hint_sd_select);
		dialog.getWindow().getAttributes().windowAnimations = R.style.dialog;
		// Not cancellable, so the user must either pick a tree or leave the screen.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		Button cancelButton = (Button) dialog.findViewById(R.id.cancle);
		Button selectButton = (Button) dialog.findViewById(R.id.select);

		selectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				// The request code must match the check in onActivityResult, which stores the
				// chosen tree.
				startActivityForResult(intent, 546);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The loading dialog from reloadList may still be up at this point, since this
				// hint is shown from onCreate right after the first reload starts.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				dialog.dismiss();
				finish();
			}
		});

		dialog.show();
	}

	private void showDeleteConfirm() {
		// With nothing selected, no dialog opens and only a toast is shown.
		if (hasSelection()) {
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.file_m_dialog_delete);
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.getWindow().getAttributes().dimAmount = 0.7f;
			Button yesButton = (Button) dialog.findViewById(R.id.ok);
			Button cancelButton = (Button) dialog.findViewById(R.id.cancle);

			yesButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					dialog.dismiss();
					new AsyncTask<Void, Void, Boolean>() {
						// This field shadows the activity's progressDialog, so the deletion dialog
						// is separate from the reused loading dialog.
						ProgressDialog progressDialog;

						@Override
						protected Boolean doInBackground(Void... params) {
							// Runs off the UI thread. True only if no exception was thrown and no
							// selected entry still exists on disk.
							return deleteSelected();
						}

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							progressDialog = new ProgressDialog(StorageDisplayScreenActivity.this);
							progressDialog.setMessage(getResources().getString(R.string.deleting_files));
							progressDialog.setIndeterminate(true);
							progressDialog.setCancelable(false);
							progressDialog.show();
						}

						@Override
						protected void onPostExecute(Boolean result) {
							if (fileListView.getAdapter() != null) {
								((FileListAdapter) fileListView.getAdapter()).setSelectionMode(true);
							}
							// Hiding deleteButton ends selection mode, so later taps open entries
							// again.
							deleteFilesLayout.setVisibility(View.GONE);
							deleteButton.setVisibility(View.GONE);
							progressDialog.dismiss();

							if (result)
								Toast.makeText(getApplicationContext(),
										getResources().getString(R.string.files_deleted), Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(getApplicationContext(),
										getResources().getString(R.string.operation_not_completed), Toast.LENGTH_SHORT)
										.show();

							// The directory is listed again from the navigator, then re-sorted and
							// re-measured. Without both calls, deleted entries would stay in the
							// list.
							refreshPathDisplay();
							reloadList();
						}

					}.execute();
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();

		} else
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_atleast_one),
					Toast.LENGTH_SHORT).show();

	}

	/**
	 * Stops at the first selected entry. An empty list gives false.
	 */
	private boolean hasSelection() {
		for (FileEntry2 item : getItems()) {
			if (item.isSelected())
				return true;
		}
		return false;
	}

	final void refreshPathDisplay() {
		File current = browser.getCurrentDir();
		if (current != null) {
			pathEditText.setText(current.getAbsolutePath());
			// Puts the cursor at the end so the tail of a long path is the part scrolled into
			// view.
			pathEditText.setSelection(pathEditText.length());
		}
		// The navigator's listing replaces the current entries, so any selection flags on the old
		// entries are dropped.
		setFileItems(browser.listEntries());
	}

	private void bindViews() {

		headerText = (TextView) findViewById(R.id.headerTv);
		deleteFilesLayout = (LinearLayout) findViewById(R.id.deleteFilesAnaLayout);
		totalSpaceText = (TextView) findViewById(R.id.totalSpaceTv);
		usedSpaceText = (TextView) findViewById(R.id.usedSpaceTv);
		freeSpaceText = (TextView) findViewById(R.id.freeSpaceTv);
		pathEditText = (EditText) findViewById(R.id.urlEditText);
		pathLayout = (LinearLayout) findViewById(R.id.urlLayoutBG);
		fileListView = (ListView) findViewById(R.id.listViewStorageDisplay);
		deleteButton = (TextView) findViewById(R.id.deleteFilesAna);
	}

	protected void clearSelection() {
		// On an empty list, selectedSize is not reset and no size task starts.
		if (getItems() == null || getItems().size() == 0)
			return;

		selectedSize = 0;
		for (int s = 0; s < getItems().size(); s++)
			getItems().get(s).setSelected(false);

		// Only rows that are currently laid out exist as child views, so only their checkboxes are
		// unchecked here.
		for (int k = 0; k < fileListView.getChildCount(); k++) {
			View row = fileListView.getChildAt(k);
			CheckBox box = (CheckBox) row.findViewById(R.id.checkBoxStorageDsplay);
			box.setChecked(false);
		}
		// Starts a run over entries that are now all unselected, so the label becomes the
		// formatted size of 0 bytes.
		updateSelectedSize();
	}

	/**
	 * Reached only for non-directories from the list, so the type and children texts are fixed
	 * values and the size is the file length.
	 */
	public void showFileDetails(final File file) {

		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.file_m_dialog_details);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().getAttributes().dimAmount = 0.85f;

		ImageView fileIcon = (ImageView) dialog.findViewById(R.id.fileFolderIcon);

		TextView fileName = (TextView) dialog.findViewById(R.id.fileName);
		TextView typeText = (TextView) dialog.findViewById(R.id.type);
		TextView pathText = (TextView) dialog.findViewById(R.id.path);
		TextView childrenText = (TextView) dialog.findViewById(R.id.childs);
		TextView sizeText = (TextView) dialog.findViewById(R.id.size);
		TextView modifiedText = (TextView) dialog.findViewById(R.id.modified);

//		for file layout
		LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.detailBottomLayout);
		// The open and delete actions row is shown because this dialog is only used for files.
		mainLayout.setVisibility(View.VISIBLE);

		ImageView openIcon = (ImageView) dialog.findViewById(R.id.detailOpen);
		ImageView deleteIcon = (ImageView) dialog.findViewById(R.id.detailDeleteUnzip);

		//open image button on click method
		openIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The details dialog stays open after the file is handed to another app.
				openFile(file);
			}
		});

		//button for delete on click method
		deleteIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				final Dialog dialog2 = new Dialog(StorageDisplayScreenActivity.this,
						android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				dialog2.setContentView(R.layout.file_m_dialog_delete);
				dialog2.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog2.getWindow().getAttributes().dimAmount = 0.7f;
				Button yesButton = (Button) dialog2.findViewById(R.id.ok);
				Button cancelButton = (Button) dialog2.findViewById(R.id.cancle);

				//delete dialog on click method
				yesButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog2.dismiss();
						new AsyncTask<Void, Void, Void>() {

							ProgressDialog progressDialog;

							@Override
							protected Void doInBackground(Void... params) {
								// Runs off the UI thread. useSafAccess picks the plain or SD-card
								// deletion path.
								deleteRecursive(file);
								return null;
							}

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								progressDialog = new ProgressDialog(StorageDisplayScreenActivity.this);
								progressDialog.setMessage(getResources().getString(R.string.deleting_files));
								progressDialog.setIndeterminate(true);
								progressDialog.setCancelable(false);
								progressDialog.show();
							}

							@Override
							protected void onPostExecute(Void result) {

								progressDialog.dismiss();
								// Success is judged only by whether the file is gone. On failure
								// the list is left as it was.
								if (file.exists() == false) {
									Toast.makeText(getApplicationContext(),
											getResources().getString(R.string.files_deleted), Toast.LENGTH_SHORT)
											.show();

									refreshPathDisplay();
									reloadList();
								} else {
									Toast.makeText(getApplicationContext(),
											getResources().getString(R.string.operation_failed), Toast.LENGTH_SHORT)
											.show();
								}
							}

						}.execute();
					}
				});

				//for cancel button
				cancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog2.dismiss();
					}
				});
				dialog2.show();

			}
		});
		//files details
		fileName.setText(file.getName());
		pathText.setText(file.getAbsolutePath());
		// A 12-hour clock with an AM/PM marker, as in Mar 05,2021 09:14:07 PM.
		modifiedText.setText(formatDate(file.lastModified(), "MMM dd,yyyy hh:mm:ss a"));
		fileIcon.setImageBitmap(IconLoader.loadBitmap(this, FileUtils.getIconResource(new FileEntry2(file))));
		typeText.setText("File");
		childrenText.setText("NaN");
		sizeText.setText(FileUtils.formatSize(file.length()));

		dialog.show();
	}

	public void setFileItems(Vector<FileEntry2> fileItems) {
		// With hidden files shown, the given vector becomes the list itself instead of being
		// copied.
		if (PreferenceStore.getBoolean("hiddenFilesKey", getApplicationContext()))
			this.fileItems = fileItems;
		else {
			// The existing vector is emptied and refilled, so the object any adapter holds stays
			// the same.
			this.fileItems.clear();
			for (FileEntry2 item : fileItems) {
				// Names are trimmed first, so " .cache" counts as hidden just like ".cache".
				if (!item.getFile().getName().trim().startsWith("."))
					this.fileItems.add(item);
			}
		}
	}

	public void setCanGoBack(boolean canGoBack) {
		this.canGoBack = canGoBack;
	}

	protected void selectFolders() {

		if (getItems() == null || getItems().size() == 0) {
			Toast.makeText(getApplicationContext(), R.string.nothing_to_select, Toast.LENGTH_SHORT).show();
			return;
		}

		// Earlier marks are cleared first, so only folders end up selected.
		clearSelection();

		boolean isSelected = false;

		for (FileEntry2 item : getItems()) {
			if (item.getFile().isDirectory()) {
				item.setSelected(true);
				isSelected = true;
			}
		}
		// When the folder holds no subfolders, the selection stays cleared and the bar is not
		// shown.
		if (!isSelected) {
			Toast.makeText(getApplicationContext(), R.string.nothing_to_select, Toast.LENGTH_SHORT).show();

			return;
		}
		if (fileListView.getAdapter() != null) {
			((FileListAdapter) fileListView.getAdapter()).setSelectionMode(true);
		}
		// Showing deleteButton turns on selection mode for later taps.
		deleteFilesLayout.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		selectedSize = 0;
		for (int k = 0; k < fileListView.getChildCount(); k++) {
			View row = fileListView.getChildAt(k);
			CheckBox box = (CheckBox) row.findViewById(R.id.checkBoxStorageDsplay);
			// The checkbox tag is read as the row's index into getItems. Rows for folders are then
			// checked.
			int index = (Integer) box.getTag();
			if (getItems().get(index).getFile().isDirectory())
				box.setChecked(true);
		}
		updateSelectedSize();
	}

	public void backButton(View v) {

		if (isCanGoBack()) {
			handleBack();
		}
	}

	protected void selectFiles() {

		if (getItems() == null || getItems().size() == 0) {
			Toast.makeText(getApplicationContext(), R.string.nothing_to_select, Toast.LENGTH_SHORT).show();
			return;
		}

		clearSelection();

		boolean isSelected = false;

		for (FileEntry2 item : getItems()) {
			if (!item.getFile().isDirectory()) {
				item.setSelected(true);
				isSelected = true;
			}
		}
		if (!isSelected) {
			Toast.makeText(getApplicationContext(), R.string.nothing_to_select, Toast.LENGTH_SHORT).show();
			return;
		}
		if (fileListView.getAdapter() != null) {
			((FileListAdapter) fileListView.getAdapter()).setSelectionMode(true);
		}
		deleteFilesLayout.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		selectedSize = 0;
		for (int k = 0; k < fileListView.getChildCount(); k++) {
			View row = fileListView.getChildAt(k);
			CheckBox box = (CheckBox) row.findViewById(R.id.checkBoxStorageDsplay);
			int index = (Integer) box.getTag();
			if (!getItems().get(index).getFile().isDirectory())
				box.setChecked(true);
		}
		updateSelectedSize();
	}

	protected void selectAll() {
		if (getItems() == null || getItems().size() == 0) {
			Toast.makeText(getApplicationContext(), R.string.nothing_to_select, Toast.LENGTH_SHORT).show();
			return;
		}

		// Unlike selectFiles and selectFolders, nothing is cleared first, because every entry ends
		// up selected anyway.
		if (fileListView.getAdapter() != null) {
			((FileListAdapter) fileListView.getAdapter()).setSelectionMode(true);
		}
		deleteFilesLayout.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		selectedSize = 0;
		for (int s = 0; s < getItems().size(); s++)
			getItems().get(s).setSelected(true);

		for (int k = 0; k < fileListView.getChildCount(); k++) {
			View row = fileListView.getChildAt(k);
			((CheckBox) row.findViewById(R.id.checkBoxStorageDsplay)).setChecked(true);
		}
		updateSelectedSize();
	}

	/**
	 * Called from showDeleteConfirm's background task. Example: two entries are selected, one is
	 * removed and the other is still on disk, so this returns false and the "not completed" toast
	 * is shown.
	 */
	public boolean deleteSelected() {

		try {
			if (getItems() != null)
				for (FileEntry2 item : getItems()) {
					if (item.isSelected()) {
						deleteRecursive(item.getFile());
					}
				}
		} catch (Exception ex) {
			// Entries after the one that threw are not attempted.
			ex.printStackTrace();
			return false;
		}
		// Files that were already gone before the call still count as deleted.
		for (FileEntry2 item : getItems()) {
			if (item.isSelected() && item.getFile().exists())
				return false;
		}
		return true;
	}

	public void reloadList() {

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Sizes are filled in and the order is changed off the UI thread. The new adapter
				// is only built afterwards, in onPostExecute.
				sortItems();
				// Walks the whole current tree. On a large volume this is the slow part that the
				// loading dialog covers.
				currentDirSize = calculateSize(browser.getCurrentDir());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (progressDialog != null) {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
					}
				});
				// Back is enabled again once the new listing is on screen, ending the lock set in
				// handleBack.
				setCanGoBack(true);
				// A new adapter is made on each reload with the freshly sorted entries and the
				// folder total.
				FileListAdapter fileListAdapter = new FileListAdapter(StorageDisplayScreenActivity.this,
						R.layout.file_m_single_file_storage_display, getItems(), screenWidth, currentDirSize);

				fileListView.setAdapter(fileListAdapter);
				fileListView.setEmptyView(findViewById(R.id.emptyViewForListAnalyzer));

			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// The dialog is built once and kept in the field, so later reloads reuse it.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(StorageDisplayScreenActivity.this);
					progressDialog.setMessage(getResources().getString(R.string.loading));
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressDialog.show();
					}
				});
			}

		}.execute();
	}

	/**
	 * Splits the entries into folders and files, then orders each group by descending size and
	 * writes folders first back into the same vector.
	 */
	public void sortItems() {

		Vector<FileEntry2> folders = new Vector<FileEntry2>();
		Vector<FileEntry2> files = new Vector<FileEntry2>();

		for (FileEntry2 item : getItems()) {
			if (item.getFile().isDirectory()) {
				// Only entries with no size yet are measured. An empty folder or zero-byte file is
				// measured again on every sort.
				if (item.getSize() == 0L)
					item.setSize(calculateSize(item.getFile()));
				folders.add(item);
			} else {
				if (item.getSize() == 0L)
					item.setSize(item.getFile().length());
				files.add(item);
			}
		}

		// Exchange sort: each slot i is swapped with any later larger entry, so it ends up holding
		// the largest remaining one. Example: sizes 5, 9, 7 become 9, 5, 7 and then 9, 7, 5.
		for (int i = 0; i < folders.size() - 1; i++) {
			int pos = i;
			for (int j = i + 1; j < folders.size(); j++) {
				if (folders.get(i).getSize() < folders.get(j).getSize()) {
					pos = j;
					FileEntry2 sw = folders.get(i);
					folders.setElementAt(folders.get(j), i);
					folders.setElementAt(sw, pos);
				}
			}
		}

		for (int i = 0; i < files.size() - 1; i++) {
			int pos = i;
			for (int j = i + 1; j < files.size(); j++) {
				if (files.get(i).getSize() < files.get(j).getSize()) {
					pos = j;
					FileEntry2 sw = files.get(i);
					files.setElementAt(files.get(j), i);
					files.setElementAt(sw, pos);
				}
			}
		}
		// The same vector is refilled in place, so an adapter that holds it sees the new order.
		getItems().clear();
        for (FileEntry2 item : folders) {
            getItems().add(item);
        }
        for (FileEntry2 item : files) {
            getItems().add(item);
        }
	}

	/**
	 * Returns false only when the navigator has no parent to move to, and onBackPressed then
	 * closes the screen.
	 */
	public boolean handleBack() {

		boolean hasBack = true;
		// In selection mode, back clears every mark and leaves the mode but stays in the same
		// folder, returning true.
		if (deleteButton.getVisibility() == View.VISIBLE) {
			for (FileEntry2 item : getItems()) {
				item.setSelected(false);
			}
			selectedSize = 0;
			if (fileListView.getAdapter() != null) {
				((FileListAdapter) fileListView.getAdapter()).setSelectionMode(true);
			}
			deleteFilesLayout.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
		} else {
			// Leaving for the parent locks back until reloadList finishes, so quick repeated
			// presses cannot climb past the listing still loading.
			hasBack = browser.goToParent();
			if (hasBack) {
				setCanGoBack(false);
				refreshPathDisplay();
				reloadList();
			}
		}

		return hasBack;
	}

	public Vector<FileEntry2> getItems() {
		return fileItems;
	}

	public boolean isCanGoBack() {
		return canGoBack;
	}

	/**
	 * The total is reset on the UI thread and rebuilt on a background thread. The button label is
	 * set only after that background run ends. Each run sums on its own and then stores its total,
	 * so runs that overlap (as after clearSelection) do not add up. A new run cancels the one
	 * before, so a total that a newer toggle has overtaken is never shown. A run sums a copy of the
	 * entries, since leaving the folder refills the list while a run may still be summing.
	 */
	public void updateSelectedSize() {
		selectedSize = 0;
		// The copy is taken on the UI thread, so the background run is not affected when the list
		// is refilled.
		final Vector<FileEntry2> items = new Vector<FileEntry2>(getItems());
		if (sizeTask != null)
			sizeTask.cancel(false);
		sizeTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				long size = 0;
				for (FileEntry2 item : items) {
					if (item.isSelected()) {

						if (item.getFile().isDirectory())
							size += calculateSize(item.getFile());
						else
							size += item.getFile().length();
					}

				}
				selectedSize = size;
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread after the sum is stored. A run that was cancelled skips
				// this step.
				deleteButton.setText("Delete (" + FileUtils.formatSize(selectedSize) + ")");
			}
		}.execute();
	}

	public void moreButton(View v) {
		final PopupWindow popup = new PopupWindow(this);
		popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		// Focusable together with outside-touchable lets a tap outside the popup dismiss it.
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View viewOpen = layoutInflater.inflate(R.layout.file_m_popup_menu_more_more, null);
		popup.setContentView(viewOpen);

		LinearLayout selectAll = (LinearLayout) viewOpen.findViewById(R.id.popSelectAll);
		LinearLayout unMarkAll = (LinearLayout) viewOpen.findViewById(R.id.unMarkAll);
		LinearLayout selectAllFiles = (LinearLayout) viewOpen.findViewById(R.id.popSelectAllFiles);
		LinearLayout selectAllFolders = (LinearLayout) viewOpen.findViewById(R.id.popSelectAllFolders);
		LinearLayout share = (LinearLayout) viewOpen.findViewById(R.id.shareButtonPop);

		selectAllFiles.setVisibility(View.VISIBLE);
		selectAllFolders.setVisibility(View.VISIBLE);
		// Sharing is not offered from this screen, so its row is hidden.
		share.setVisibility(View.GONE);

		selectAllFiles.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
				selectFiles();
			}
		});
		selectAllFolders.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
				selectFolders();
			}
		});
		selectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
				selectAll();
			}
		});

		unMarkAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
				clearSelection();
			}
		});

		popup.showAsDropDown(v);
	}

	//from sd card dialog
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
		super.onActivityResult(requestCode, resultCode, intentData);

		// Matches the request code sent by the picker in showSdCardHintDialog.
		if (requestCode == 546) {

			if (resultCode == RESULT_OK) {
				Uri treeUri = intentData.getData();

				// The chosen tree is kept only if it grants access to the current directory. Any
				// other choice falls through to the retry below.
				if (DocumentFileUtils.checkTreeUriAccess(this, browser.getCurrentDir(), treeUri.toString())) {
					Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_LONG).show();
					// Saved under the key that checkSdCardPermission reads, so the user is not
					// asked again on later visits.
					PreferenceStore.putString("keyUriExtSdCard", treeUri.toString(), this);
					int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
					// Only the read and write grants actually present on the result are kept and
					// persisted.
					int flags = intentData.getFlags() & takeFlags;
					getContentResolver().takePersistableUriPermission(treeUri, flags);
					return;
				}
			}

			// Ask for permission again
			Toast.makeText(this, R.string.wrong_selection, Toast.LENGTH_LONG).show();
			// A cancelled picker or a wrong folder reopens the hint, whose cancel button closes
			// the screen.
			showSdCardHintDialog();
		}

	}

	@Override
	public void onBackPressed() {
		// While a parent-folder reload is running, back presses do nothing at all.
		if (isCanGoBack()) {
			boolean hasNext = handleBack();
			// At the root, with no parent left, the activity closes.
			if (!hasNext)
				finish();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_m_activity_storage_display_screen);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// Measured before any adapter is built, because reloadList passes it to each one.
		screenWidth = metrics.widthPixels;
		// Views must be bound before they are used in the steps below.
		bindViews();
		pathEditText.setMovementMethod(new ScrollingMovementMethod());
		RoundedBorderDrawable drawable = new RoundedBorderDrawable(Color.WHITE, 0x60000000, 1002);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			pathLayout.setBackgroundDrawable(drawable);
		} else {
			pathLayout.setBackground(drawable);
		}

		// The SD card root is known only once the mounted volumes have been looked up.
		FileUtils.refreshStorage(this);
		//initialize for internal or Sd card storage
		if (getIntent().getAction().equals("sdCardAnalysis")) {
			// An intent action equal to "sdCardAnalysis" roots the browser at the secondary
			// storage. Any other action uses primary storage.
			browser = new FileNavigator(new File(FileUtils.getSecondaryStoragePath()), this);
			headerText.setText("All Files (SD Card)");
			long total = FileUtils.getTotalSpace(FileUtils.getSecondaryStoragePath());
			long free = FileUtils.getFreeSpace(FileUtils.getSecondaryStoragePath());
			// Used space is derived from the two totals. Example: 64 GB total with 20 GB free
			// shows 44 GB used.
			long used = total - free;

			totalSpaceText.setText("Total: " + FileUtils.formatSize(total));
			freeSpaceText.setText("Free: " + FileUtils.formatSize(free));
			usedSpaceText.setText("Used: " + FileUtils.formatSize(used));
		} else {
			browser = new FileNavigator(new File(FileUtils.getPrimaryStoragePath()), this);
			headerText.setText("All Files (Internal Storage)");

			long total = FileUtils.getTotalSpace(FileUtils.getPrimaryStoragePath());
			long free = FileUtils.getFreeSpace(FileUtils.getPrimaryStoragePath());
			long used = total - free;

			totalSpaceText.setText("Total: " + FileUtils.formatSize(total));
			freeSpaceText.setText("Free: " + FileUtils.formatSize(free));
			usedSpaceText.setText("Used: " + FileUtils.formatSize(used));
		}
		//Delete button on click method
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showDeleteConfirm();
			}
		});
		//on item click listener
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Outside selection mode, a tap opens a folder or shows a file's details. Inside
				// it, the tap toggles that entry.
				if (deleteButton.getVisibility() == View.GONE) {

					if (getItems().get(position).getFile().isDirectory()) {
						// The folder is entered by name, relative to the navigator's current
						// directory, before the listing is refreshed and reloaded.
						browser.enterDirectory(getItems().get(position).getFile().getName());
						refreshPathDisplay();
						reloadList();
					} else {
						showFileDetails(getItems().get(position).getFile());
					}
				} else {
					CheckBox cb = (CheckBox) view.findViewById(R.id.checkBoxStorageDsplay);

					// The entry's flag and the row's checkbox are flipped together, then the
					// selected total is recomputed.
					boolean mark = false;
					if (getItems().get(position).isSelected()) {
						getItems().get(position).setSelected(false);
					} else {
						getItems().get(position).setSelected(true);
						mark = true;
					}
					cb.setChecked(mark);
					updateSelectedSize();
				}
			}
		});
		//on item longClick method
		fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				// A long press only starts selection mode, marking or unmarking the pressed entry.
				// Once the mode is on, it does nothing further.
				if (deleteButton.getVisibility() == View.GONE) {
					if (fileListView.getAdapter() != null) {
						((FileListAdapter) fileListView.getAdapter()).setSelectionMode(true);
					}
					deleteFilesLayout.setVisibility(View.VISIBLE);
					deleteButton.setVisibility(View.VISIBLE);
					selectedSize = 0;
					CheckBox cb = (CheckBox) view.findViewById(R.id.checkBoxStorageDsplay);

					if (getItems().get(position).isSelected()) {
						getItems().get(position).setSelected(false);
						cb.setChecked(false);
					} else {
						getItems().get(position).setSelected(true);
						cb.setChecked(true);
					}
					updateSelectedSize();
				}

				// Returning true consumes the long press, so the item click listener does not also
				// fire for it.
				return true;
			}
		});

		fileListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any change in scroll state passes false to the adapter's setSelectionMode.
				if (fileListView.getAdapter() != null)
					((FileListAdapter) fileListView.getAdapter()).setSelectionMode(false);

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// The list is filled first, then sorted and shown in the background. The SD-card check
		// comes last and may show its hint over the loading dialog.
		refreshPathDisplay();
		reloadList();
		checkSdCardPermission();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeated on every resume, so storage volumes mounted or removed while the screen was
		// paused are looked up again.
		FileUtils.refreshStorage(this);
	}

	public void wholeBackButton(View view) {

		// Closes the screen at once, even during a reload or in selection mode, unlike backButton
		// and onBackPressed.
		finish();
	}

}
