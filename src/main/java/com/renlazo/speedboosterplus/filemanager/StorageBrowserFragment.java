/*
 * Lists the folders and files under one storage root in either a list or a four-slot grid, and
 * runs file operations on them: copy or move, rename, delete, zip, unzip, search, share, and
 * category lists of music, images, videos or documents. Listings come from FileNavigator or the
 * FileUtils loaders and pass through setFileList into the files vector. refreshList then sorts
 * that vector on a background task and binds a fresh adapter. Long operations run as AsyncTasks
 * held in currentTask and share the cancelled flag, the byte counters and progressView with
 * updateProgress and cancelOperation. The text of urlEditText also acts as state: fixed labels in
 * it mark category and search views. onCreateView must bind the views before onActivityCreated
 * builds the navigator that most methods use.
 */
package com.renlazo.speedboosterplus.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.browser.FileNavigator;
import com.renlazo.speedboosterplus.filemanager.utils.AdController;
import com.renlazo.speedboosterplus.filemanager.utils.DocumentFileUtils;
import com.renlazo.speedboosterplus.filemanager.utils.ExtStorageUtils;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;
import com.renlazo.speedboosterplus.filemanager.utils.IconLoader;
import com.renlazo.speedboosterplus.filemanager.utils.PreferenceStore;
import com.renlazo.speedboosterplus.filemanager.views.CustomCopyOrZipProgressView;
import com.renlazo.speedboosterplus.filemanager.views.CustomImageViewForGridList;
import com.renlazo.speedboosterplus.filemanager.views.RoundedBorderDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class StorageBrowserFragment extends androidx.fragment.app.Fragment implements AdController {

    /**
     * Both are ListViews. Each grid row holds four slots, so grid row p covers entries 4p to 4p+3.
     * refreshList shows only one of the two at a time, picked by the folderTypeStoreKey
     * preference.
     */
    private ListView listView, gridView;
    private TextView emptyView;
    /**
     * Shows either the current folder's absolute path or a fixed label such as "Search Results :"
     * or "All Music (SD Card) :". isCategoryView, paste, backButton, reload and reloadCurrent
     * compare its text with those exact labels, so a label must be changed everywhere at once.
     */
    private EditText urlEditText;
    private LinearLayout urlLayout;
    private FileNavigator navigator;
    /**
     * Set from the "memoryPath" argument in onActivityCreated. It roots the navigator, and
     * checkSdCardPermission and onActivityResult test tree-uri access against it.
     */
    private java.io.File rootFolder;
    /**
     * Display width in pixels, read in onActivityCreated. A quarter of it is one grid column, so
     * touchX / (screenWidth / 4) gives the slot: with width 1080 and touchX 600, 600 / 270 = 2,
     * the third slot.
     */
    private int screenWidth = 0;
    /**
     * Last x position reported by the list or grid touch listener. The click handlers read it
     * after the touch has been recorded, to find which of the four grid slots was hit.
     */
    private int touchX = 0;
    /**
     * Reused for each touch so no Rect is allocated per event; updateVisibleRect fills it with the
     * visible list's screen bounds.
     */
    private Rect visibleRect = new Rect();
    /**
     * The down point and time are stored on ACTION_DOWN and compared with the up point on
     * ACTION_UP in handleSwipe; deltaX and deltaY hold the last difference.
     */
    private int downX = 0;
    private int downY = 0;
    private int deltaX = 0;
    private int deltaY = 0;
    /**
     * Minimum horizontal travel for a swipe, set to 20 dp in pixels on every ACTION_DOWN.
     */
    private int swipeThreshold = 0;
    private long downTime = 0;
    /**
     * Set by switchScreen and cleared on the next ACTION_UP. Because the ListView delivers a click
     * after the up event that ended a swipe, the click listeners see it still set and ignore that
     * click.
     */
    private boolean suppressClicks = false;
    /**
     * Category label that backButton restores after a search and that reloadCurrent and
     * searchForThat use to pick which loader to rerun.
     */
    private String currentCategory = "";
    private boolean enabled = true;
    /**
     * Turned on by checkSdCardPermission when the root lies on the external SD card. While on,
     * create, rename, delete, copy, zip and unzip write through DocumentFileUtils and the content
     * resolver instead of java.io.
     */
    private boolean sdCardMode = false;
    /**
     * Cleared by every loading task's onPreExecute and set again in refreshList's onPostExecute.
     * reload does nothing while it is false, so a second request cannot start a load on top of one
     * in progress.
     */
    private boolean ready = true;
    /**
     * The running copy, compress or unzip task, kept so cancelOperation can cancel it. Each of
     * those operations sets it to null before creating a new one.
     */
    private AsyncTask<Void, Void, Boolean> currentTask = null;
    /**
     * Progress counters: totalBytes is the expected work, doneBytes grows by each buffer written
     * on the worker thread. updateProgress turns them into a percentage.
     */
    private long totalBytes = 0, doneBytes = 0;
    /**
     * Destination paths of the current transferFiles run, added before each copy starts so a
     * cancel also finds the partly written ones and deletes them.
     */
    private Vector<java.io.File> createdFiles = new Vector<java.io.File>();
    private CustomCopyOrZipProgressView progressView = null;
    /**
     * Checked by the copy, zip and extract loops between buffers and between entries. Each
     * operation clears it at start, so a cancel from an earlier run cannot stop a new one.
     */
    private boolean cancelled = false;
    /**
     * Paths relative to tempDir, filled by collectZipEntries and read by zipFiles as both the
     * entry names and the source files.
     */
    private ArrayList<String> zipEntries = new ArrayList<String>();
    private String tempDir = "", zipTarget = "";
    private String unzipTarget = "";
    private boolean searchMode = false;
    /**
     * Folder given to the last showDocuments call, reused by searchForThat so a document search
     * reloads the same folder.
     */
    private String documentsFolder = "";
    /**
     * Cleared while a search runs, so a second searchForThat call is ignored until the first one's
     * onPostExecute sets it again.
     */
    private boolean searchEnabled = true;

    /**
     * Entries now shown. setFileList either replaces this reference with the caller's vector or
     * clears and refills this one, depending on the hidden-files preference.
     */
    private Vector<FileEntry2> files = new Vector<FileEntry2>();

    /**
     * java.sql.Date extends java.util.Date, so SimpleDateFormat formats it like any other date. A
     * new formatter is built on every call.
     */
    private String formatDate(long time, String format) {
        Date date = new Date(time);
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return "" + (dateFormat.format(date));
    }

    /**
     * Sets suppressClicks before telling the home screen to change tab, so the click that follows
     * this gesture is dropped. direction is passed through unchanged.
     */
    private void switchScreen(int direction) {
        suppressClicks = true;
        ((FileManagerHomeScreen) getActivity()).onTabSwipe(direction);
    }

    /**
     * Runs on the calling thread; showDocuments and searchForThat call it, the first from a
     * background task.
     */
    private void loadStorage(Context context, String storage) {
        setFileList(FileUtils.loadDocuments(context, storage));
    }

    /**
     * Copies or moves entries into the navigator's current folder on a background task. Phase one
     * tries renameTo on every isHidden entry and drops each success from the passed vector, which
     * is edited in place. Phase two copies what is left. With type 98 the copies keep their names;
     * any other type gives names already present a unique suffix through uniqueName. mode only
     * picks header and toast text.
     */
    private void transferFiles(final Vector<FileEntry> filesToTransfer, final int type, final int mode) {
        // Shared state is reset before the task is created, so counts or a cancel left over from
        // an earlier operation cannot stop or skew this one.
        cancelled = false;
        createdFiles.clear();
        totalBytes = 0;
        doneBytes = 0;
        currentTask = null;
        progressView = null;

        currentTask = new AsyncTask<Void, Void, Boolean>() {

            // Created in onPreExecute on the UI thread and read by the runnables the worker posts,
            // because views may only be touched on the UI thread.
            Dialog progressDialog = null;
            TextView totalCountText = null, nameText = null, fromText = null, toText = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setReady(false);
                progressDialog = new Dialog(getActivity(),

                        android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                progressDialog.setContentView(R.layout.file_m_dialog_copy_progress);
                progressDialog.getWindow().getAttributes().windowAnimations = R.style.dialog;
                // The dialog cannot be dismissed by back or an outside tap. Its only exit is the
                // cancel layout, which goes through cancelOperation and removes partial output.
                progressDialog.setCancelable(false);

                LinearLayout subProgressLayout = (LinearLayout) progressDialog
                        .findViewById(R.id.copyLayout);

                subProgressLayout.setVisibility(View.VISIBLE);

                // mode only sets the header text; any value other than the three tested leaves the
                // layout's own header.
                if (mode == 987) {
                    ((TextView) progressDialog.findViewById(R.id.copyDHeader)).setText("Copying..");
                } else if (mode == 765) {
                    ((TextView) progressDialog.findViewById(R.id.copyDHeader)).setText("Moving..");
                } else if (mode == 543) {
                    ((TextView) progressDialog.findViewById(R.id.copyDHeader))
                            .setText("Copying/Moving..");
                }

                totalCountText = (TextView) progressDialog.findViewById(R.id.totalCountCopy);
                nameText = (TextView) progressDialog.findViewById(R.id.nameCopy);
                fromText = (TextView) progressDialog.findViewById(R.id.fromCopy);
                toText = (TextView) progressDialog.findViewById(R.id.toCopy);

                progressView = (CustomCopyOrZipProgressView) progressDialog
                        .findViewById(R.id.customCopyProgressView1);
                final LinearLayout cancle = (LinearLayout) progressDialog
                        .findViewById(R.id.cancleLayout);

                progressView.start();
                cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Code 7526 makes cancelOperation delete every path in createdFiles after
                        // a short delay.
                        cancelOperation(progressDialog, 7526);
                    }
                });

                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Computed before the renames so the header shows the full selection. It is
                // computed again after phase one, since entries moved by rename no longer need
                // their bytes copied.
                totalBytes = calculateSize(filesToTransfer);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        totalCountText.setText("Total :  " + filesToTransfer.size() + " items,  "
                                + "Size :  " + FileUtils.formatSize(totalBytes));
                        nameText.setText("Name :  File Name");
                        fromText.setText("From :  File path to Copy/Move from");
                        toText.setText("To :  Path to Copy/Move to");
                    }
                });

                // Entries marked for moving are renamed first; the rest are copied below.
                if (type == 98) {
                    // After a successful rename the entry is removed and i is stepped back, so the
                    // element that shifts into slot i is not skipped. Example: [A, B] with A
                    // renamed becomes [B], and i returns to 0 for B.
                    for (int i = 0; i < filesToTransfer.size() && !cancelled; i++) {

                        final FileEntry selectedFileEntry = filesToTransfer.get(i);
                        // renameTo moves an entry without copying its bytes. When it fails, for
                        // example across volumes, the entry stays in the vector, is copied in
                        // phase two, and onPostExecute deletes its source afterwards.
                        if (selectedFileEntry.isHidden()) {

                            java.io.File newFile = new java.io.File(navigator.getCurrentDir(),
                                    selectedFileEntry.getFile().getName());

                            if (selectedFileEntry.getFile().renameTo(newFile)) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        nameText.setText("Name :  "
                                                + selectedFileEntry.getFile().getName());
                                        fromText.setText("From :  "
                                                + selectedFileEntry.getFile().getParent());
                                        toText.setText("To :  "
                                                + navigator.getCurrentDir().getAbsolutePath());
                                    }
                                });

                                filesToTransfer.remove(i);
                                i--;
                            }
                        }
                    }
                } else {
                    // Names in the current folder, upper-cased once, so the clash test below
                    // ignores case.
                    Vector<String> filesNames = new Vector<String>();
                    for (FileEntry2 fileEntry : getFiles()) {
                        filesNames.add(fileEntry.getFile().getName().toUpperCase());
                    }

                    for (int i = 0; i < filesToTransfer.size() && !cancelled; i++) {

                        String name = filesToTransfer.get(i).getFile().getName();
                        final FileEntry selectedFileEntry = filesToTransfer.get(i);
                        if (selectedFileEntry.isHidden()) {

                            // A clash with an existing name gets a suffix such as "(1)" so the
                            // rename does not collide with the file already there.
                            if (filesNames.contains(filesToTransfer.get(i).getFile().getName()
                                    .toUpperCase())) {
                                name = uniqueName(filesToTransfer.get(i), filesNames);
                            }

                            java.io.File newFile = new java.io.File(
                                    navigator.getCurrentDir(), name);

                            if (filesToTransfer.get(i).getFile().renameTo(newFile)) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        nameText.setText("Name :  "
                                                + selectedFileEntry.getFile().getName());
                                        fromText.setText("From :  "
                                                + selectedFileEntry.getFile().getParent());
                                        toText.setText("To :  "
                                                + navigator.getCurrentDir().getAbsolutePath());
                                    }
                                });

                                filesToTransfer.remove(i);
                                i--;
                            }
                        }
                    }
                }

                // When every entry was moved by rename there is nothing left to copy. The bar is
                // forced to 100 and the repaint is posted, because views are touched only on the
                // UI thread. The view is read once, as in updateProgress.
                if (filesToTransfer.size() == 0) {
                    final CustomCopyOrZipProgressView view = progressView;
                    if (view != null) {
                        view.setValue(100);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                view.invalidate();
                            }
                        });
                    }
                    return true;
                }

                // An IOException from copyRecursive stops the remaining copies and reports
                // failure; files already written stay in place.
                try {
                    totalBytes = calculateSize(filesToTransfer);
                    if (type == 98) {
                        for (final FileEntry transferredFile : filesToTransfer) {

                            // Checked before each entry so a cancel stops the copy at the next
                            // entry boundary as well as inside copyRecursive.
                            if (cancelled) {
                                break;
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    nameText.setText("Name :  "
                                            + transferredFile.getFile().getName());
                                    fromText.setText("From :  "
                                            + transferredFile.getFile().getParent());
                                    toText.setText("To :  "
                                            + navigator.getCurrentDir().getAbsolutePath());
                                }
                            });

                            // The destination is recorded before copying starts so that
                            // cancelOperation can delete it even when the copy stops partway.
                            createdFiles.add(new java.io.File(navigator
                                            .getCurrentDir(), transferredFile.getFile()
                                            .getName()));
                            copyRecursive(transferredFile.getFile(), new java.io.File(navigator
                                    .getCurrentDir(), transferredFile.getFile().getName()));
                        }
                    } else {
                        Vector<String> filesNames = new Vector<String>();
                        for (FileEntry2 fileEntry : getFiles()) {
                            filesNames.add(fileEntry.getFile().getName().toUpperCase());
                        }

                        for (final FileEntry transferredFile : filesToTransfer) {

                            if (cancelled) {
                                break;
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    nameText.setText("Name :  "
                                            + transferredFile.getFile().getName());
                                    fromText.setText("From :  "
                                            + transferredFile.getFile().getParent());
                                    toText.setText("To :  "
                                            + navigator.getCurrentDir().getAbsolutePath());
                                }
                            });

                            // The same case-insensitive clash test as phase one, with the listing
                            // rebuilt; a clashing entry is copied under the name uniqueName
                            // returns.
                            if (filesNames.contains(transferredFile.getFile().getName()
                                    .toUpperCase())) {
                                String newName = uniqueName(transferredFile, filesNames);
                                createdFiles.add(new java.io.File(navigator.getCurrentDir(),
                                        newName));
                                copyRecursive(transferredFile.getFile(),
                                        new java.io.File(navigator.getCurrentDir(), newName));
                            } else {
                                createdFiles.add(new java.io.File(navigator.getCurrentDir(),
                                        transferredFile.getFile().getName()));
                                copyRecursive(transferredFile.getFile(),
                                        new java.io.File(navigator.getCurrentDir(), transferredFile
                                                .getFile().getName()));
                            }

                        }
                    }
                } catch (IOException e) {
                    // A false result leads onPostExecute to show the failure toast without
                    // deleting any source.
                    return false;
                }

                // When cancelOperation has cancelled this task, AsyncTask calls onCancelled
                // instead of onPostExecute, so this result and the cleanup below are skipped; the
                // delayed runnable in cancelOperation refreshes the list instead.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean ok) {

                progressDialog.dismiss();

                if (progressView != null) {
                    progressView.stop();
                    progressView = null;
                }

                Toast toast = null;

                // Entries still in the vector that are isHidden are those whose rename failed and
                // that were copied instead. Deleting their sources completes the move. Example: A
                // renamed and removed, B copied, so only B's source is deleted.
                if (ok) {

                    // 1. Delete the hidden ones if available.
                    // 2. Once deleted time to show the Toasts.

                    Vector<FileEntry> hiddenFileEntries = new Vector<FileEntry>();

                    for (FileEntry fileEntry : filesToTransfer) {
                        if (fileEntry.isHidden()) {
                            hiddenFileEntries.add(fileEntry);
                        }
                    }

                    if (hiddenFileEntries.size() != 0) {

                        // deleteFiles returns false if any source still exists afterwards, which
                        // turns a completed copy into the "not completed" toast.
                        if (!deleteFiles(hiddenFileEntries)) {
                            toast = Toast.makeText(
                                    getActivity(),
                                    getResources().getString(
                                            R.string.operation_not_completed), Toast.LENGTH_SHORT);
                        } else {
                            if (mode == 987) {
                                toast = Toast.makeText(getActivity(), getResources().getString(R.string.copied_successfully),
                                        Toast.LENGTH_SHORT);
                            } else if (mode == 765) {
                                toast = Toast.makeText(getActivity(), getResources().getString(R.string.moved_successfully),
                                        Toast.LENGTH_SHORT);
                            } else {
                                toast = Toast.makeText(getActivity(),
                                        getResources().getString(R.string.copied_moved_successfully),
                                        Toast.LENGTH_SHORT);
                            }
                        }
                    } else {
                        if (mode == 987) {
                            toast = Toast.makeText(getActivity(), getResources().getString(R.string.copied_successfully),
                                    Toast.LENGTH_SHORT);
                        } else if (mode == 765) {
                            toast = Toast.makeText(getActivity(), getResources().getString(R.string.moved_successfully),
                                    Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(getActivity(),
                                    getResources().getString(R.string.copied_moved_successfully),
                                    Toast.LENGTH_SHORT);
                        }
                    }

                } else {
                    toast = Toast.makeText(getActivity(), getResources()
                                    .getString(R.string.operation_not_completed),
                            Toast.LENGTH_SHORT);
                }

                toast.show();
                ((FileManagerHomeScreen) getActivity()).resetHeaders();
                // refreshPath reloads the folder from the navigator and refreshList sorts and
                // rebinds it, so new copies appear in the list.
                refreshPath();
                refreshList(getFiles());
                // Shared state is cleared for the next operation, mirroring the reset at the start
                // of transferFiles.
                totalBytes = 0;
                doneBytes = 0;
                cancelled = false;
                currentTask = null;
                createdFiles.clear();
            }

        };
        currentTask.execute();
    }

    /**
     * Depth-first search that collects every file or folder whose name contains name, ignoring
     * case. A matching folder is both added and searched inside. An empty name matches everything,
     * since every string contains "". Example: "img" matches "IMG_1.jpg" and "myImages".
     */
    private void searchFiles(java.io.File[] files, String name, Vector<FileEntry2> result) {
        for (java.io.File file : files) {
            if (file.getName().toUpperCase().contains(name.toUpperCase())) {
                result.add(new FileEntry2(file));
            }
            // listFiles returns null for folders that cannot be read, so those are skipped.
            if (file.isDirectory() && file.listFiles() != null) {
                searchFiles(file.listFiles(), name, result);
            }
        }
    }

    /**
     * part is a suffix such as "(2)" placed after newName. For files, a non-empty extension
     * replaces the old one, with a dot added when it has none; an empty extension keeps the text
     * from the file's last dot. Folders ignore extension. Example: "IMG_1.jpeg" with newName
     * "trip", part "(2)" and extension "jpg" becomes "trip(2).jpg"; with extension "" it becomes
     * "trip(2).jpeg". Returns false without renaming when the new name already exists in the same
     * folder.
     */
    private boolean renameFile(java.io.File currentFile, String newName, String extension, String part) {
        String name = currentFile.getName();
        // newExt repeats the rules the branches below use to build the final name, so the
        // existence test checks the same name the rename will produce.
        String newExt = currentFile.isDirectory() ? "" : !extension.equals("")
                ? (extension.charAt(0) == '.' ? "" : ".") + extension
                : name.lastIndexOf(".") == -1 ? "" : name.substring(name.lastIndexOf("."));
        // The rename goes ahead only when the target name is free, so an existing file is never
        // overwritten; an existing name returns false.
        if (!new java.io.File(currentFile.getParent(), newName + part + newExt).exists()) {
            if (currentFile.isDirectory()) {
                java.io.File newFile = new java.io.File(currentFile.getParent(), newName + part);
                // On the SD card java.io rename is replaced by DocumentFileUtils.rename, whose
                // result is returned as is.
                if (sdCardMode) {
                    return DocumentFileUtils.rename(getActivity(), currentFile, newFile);
                } else {
                    return currentFile.renameTo(newFile);
                }
            } else {
                if (!extension.equals("")) {
                    java.io.File newFile = new java.io.File(currentFile.getParent(), newName + part + (extension.charAt(0) == '.' ? "" : ".") + extension);
                    if (sdCardMode) {
                        return DocumentFileUtils.rename(getActivity(), currentFile, newFile);
                    } else {
                        return currentFile.renameTo(newFile);
                    }
                } else {
                    // No dot in the name means no extension is kept. Example: "README" with
                    // newName "notes" becomes "notes".
                    int index = currentFile.getName().lastIndexOf(".");
                    String ext = "";
                    if (index != -1) {
                        ext = currentFile.getName().substring(index);
                    }
                    java.io.File newFile = new java.io.File(currentFile.getParent(), newName + part + ext);
                    if (sdCardMode) {
                        return DocumentFileUtils.rename(getActivity(), currentFile, newFile);
                    } else {
                        return currentFile.renameTo(newFile);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only acts when the root is on the external SD card. The stored tree uri under
     * "keyUriExtSdCard" must both exist and still grant access to the root; if either fails, the
     * user is asked to pick the tree again. sdCardMode stays on either way.
     */
    private void checkSdCardPermission() {
        if (ExtStorageUtils.isOnExtSdCard(getActivity(), rootFolder)) {
            sdCardMode = true;
            String uri = PreferenceStore.getString("keyUriExtSdCard", getActivity());
            if (uri.equals("") || !DocumentFileUtils.checkTreeUriAccess(getActivity(), rootFolder, uri)) {
                showSdCardHintDialog();
            }
        }
    }

    /**
     * A non-cancellable hint dialog. Select opens the system tree picker with request code 546,
     * whose result onActivityResult handles; cancel returns to the home fragment instead of
     * browsing without access.
     */
    private void showSdCardHintDialog() {
        final Dialog dialog = new Dialog(getActivity(),

                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.file_m_dialog_hint_sd_select);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog;
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Button cancle = (Button) dialog.findViewById(R.id.cancle);
        Button select = (Button) dialog.findViewById(R.id.select);

        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 546);
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((FileManagerHomeScreen) getActivity()).showHomeFragment();
            }
        });

        dialog.show();
    }

    /**
     * Converts the counters to a percentage. Example: doneBytes 512 of totalBytes 2048 gives 512 /
     * 2048 * 100 = 25. A zero total or a done count past the total shows 100. It is called from
     * worker threads after every buffer.
     */
    private void updateProgress() {
        // Read once, because cancelOperation may null the field on the UI thread meanwhile.
        CustomCopyOrZipProgressView view = progressView;
        if (view != null) {
            if (doneBytes <= totalBytes && totalBytes != 0) {
                view.setValue((int) ((float) doneBytes / totalBytes * 100.0F));
            } else {
                view.setValue(100);
            }
        }
    }

    /**
     * Canonical paths resolve ".." parts and links, so an entry named "../x" that resolves outside
     * target throws. Appending the separator to the base stops a sibling like "/out2/x" passing as
     * inside "/out". The exception aborts extraction and extractZip returns false.
     */
    private void checkEntryInside(String target, String entryName) throws IOException {
        String basePath = new java.io.File(target).getCanonicalPath();
        String entryPath = new java.io.File(target + java.io.File.separator + entryName)
                .getCanonicalPath();
        if (!entryPath.equals(basePath)
                && !entryPath.startsWith(basePath + java.io.File.separator)) {
            throw new IOException("Zip entry outside target folder: " + entryName);
        }
    }

    /**
     * Extracts every entry of the archive into target, either through DocumentFileUtils on the SD
     * card or through java.io otherwise. Both branches follow the same steps and return true when
     * the loop ends, also when it stopped on a cancel; any exception is logged and returns false.
     */
    private boolean extractZip(String zipPath, String target) {
        if (sdCardMode) {

            // 1. Create all the directories required
            // 2. Create ZipInputStream from ZipFile
            // 3. Iterate over ZipEntries and extract

            if (!new java.io.File(target).exists()) {
                DocumentFileUtils.mkdirs(getActivity(), new java.io.File(target));
            }

            // The archive is closed also when an entry is refused or a write fails.
            try (FileInputStream fileInputStream = new FileInputStream(zipPath);
                 ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {
                ZipEntry zipEntry = null;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    if (cancelled) {
                        break;
                    }
                    // The check comes before any folder or file is made for this entry, so a
                    // refused entry writes nothing.
                    checkEntryInside(target, zipEntry.getName());
                    // An entry name with a separator gets its parent folders created first,
                    // because the output file below cannot be opened inside a missing folder.
                    if (zipEntry.getName().contains(java.io.File.separator)) {
                        String path = zipEntry.getName().substring(0,
                                zipEntry.getName().lastIndexOf(java.io.File.separator));
                        if (!new java.io.File(target + java.io.File.separator + path).exists()) {
                            DocumentFileUtils.mkdirs(getActivity(),
                                    new java.io.File(target
                                            + java.io.File.separator + path));
                        }
                    }
                    if (!zipEntry.isDirectory()) {
                        java.io.File file = new java.io.File(target
                                + java.io.File.separator + zipEntry.getName());
                        // The destination is opened as a document and written through the content
                        // resolver, because on the SD card java.io cannot write there.
                        DocumentFile df = DocumentFileUtils
                                .getDocumentFile(getActivity(), file, false, true);
                        FileOutputStream fileOutputStream = (FileOutputStream) getActivity()
                                .getContentResolver().openOutputStream(df.getUri());
                        byte[] buffer = new byte[2048];
                        int read = 0;
                        try {
                            // cancelled is checked after every 2048-byte read, so a cancel leaves
                            // the current file partly written.
                            while ((read = zipInputStream.read(buffer)) != -1 && !cancelled) {
                                fileOutputStream.write(buffer, 0, read);
                                // doneBytes counts uncompressed bytes while startUnzip set
                                // totalBytes to the archive's length, so the count can pass the
                                // total; updateProgress then shows 100.
                                doneBytes += read;
                                updateProgress();
                            }
                        } finally {
                            fileOutputStream.close();
                        }
                    } else if (!new java.io.File(target + java.io.File.separator
                            + zipEntry.getName()).exists()) {
                        java.io.File dir = new java.io.File(target
                                + java.io.File.separator + zipEntry.getName());
                        DocumentFileUtils.mkdirs(getActivity(), dir);
                    }
                    // Ends the current entry so getNextEntry moves to the next one.
                    zipInputStream.closeEntry();
                    if (cancelled) {
                        break;
                    }
                }
                zipInputStream.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        } else {

            // 1. Create all the directories required
            // 2. Create Zip Input Stream from Zip File
            // 3. Iterate through Zip Entries and extract

            if (!new java.io.File(target).exists()) {
                // Only one level is made here; the entry loop below uses mkdirs for deeper
                // folders.
                new java.io.File(target).mkdir();
            }

            // The archive is closed also when an entry is refused or a write fails.
            try (FileInputStream fileInputStream = new FileInputStream(zipPath);
                 ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {
                ZipEntry zipEntry = null;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    if (cancelled) {
                        break;
                    }
                    checkEntryInside(target, zipEntry.getName());
                    if (zipEntry.getName().contains(java.io.File.separator)) {
                        String path = zipEntry.getName().substring(0,
                                zipEntry.getName().lastIndexOf(java.io.File.separator));
                        if (!new java.io.File(target + java.io.File.separator + path).exists()) {
                            new java.io.File(target + java.io.File.separator + path).mkdirs();
                        }
                    }
                    if (!zipEntry.isDirectory()) {
                        java.io.File file = new java.io.File(target
                                + java.io.File.separator + zipEntry.getName());
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        byte[] buffer = new byte[2048];
                        int read = 0;
                        try {
                            while ((read = zipInputStream.read(buffer)) != -1 && !cancelled) {
                                fileOutputStream.write(buffer, 0, read);
                                doneBytes += read;
                                updateProgress();
                            }
                        } finally {
                            fileOutputStream.close();
                        }
                    } else if (!new java.io.File(target + java.io.File.separator
                            + zipEntry.getName()).exists()) {
                        new java.io.File(target + java.io.File.separator + zipEntry.getName())
                                .mkdirs();
                    }
                    zipInputStream.closeEntry();
                    if (cancelled) {
                        break;
                    }
                }
                zipInputStream.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Given a View referring Fragment, this method initializes the Views for use.
     *
     * @param v - is the Fragment View.
     */
    private void bindViews(View v) {

        emptyView = (TextView) v.findViewById(R.id.emptyViewForListMain);
        listView = (ListView) v.findViewById(R.id.foldersListView);
        gridView = (ListView) v.findViewById(R.id.foldersGridView);
        urlEditText = (EditText) v.findViewById(R.id.urlEditText);
        urlLayout = (LinearLayout) v.findViewById(R.id.urlLayoutBackGround);
    }

    /**
     * Opens the file in whatever app handles it. FileProvider turns the path into a content uri
     * under an authority that must match the provider declared by the app, and the grant flags let
     * the receiving app read and write that uri. NEW_TASK lets the start work from any context.
     * With no handler a toast is shown instead of crashing.
     */
    private void openFile(java.io.File file) {

        // Hand the file to another app through the FileProvider uri.

        Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri uri = FileProvider.getUriForFile(
                getContext(),
                "com.renlazo.speedboosterplus" + ".com.renlazo.speedboosterplus" + ".provider", file);
        intent.setData(uri);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getResources()
                            .getString(R.string.no_handler_for_this_file),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Children go first because File.delete fails on a folder that still has content. Return
     * values are not kept: deleteFiles and deleteSelected judge success by calling exists()
     * afterwards. On the SD card the whole tree is handed to DocumentFileUtils.deleteFile in one call.
     */
    private void deleteRecursive(java.io.File folder) {
        // If sdCardMode is set, delete with DocumentFile.
        // Else, delete normally.

        if (sdCardMode) {
            if (folder.exists()) {
                DocumentFileUtils.deleteFile(getActivity(), folder);
            }
        } else {
            if (folder.exists()) {
                if (folder.isDirectory()) {
                    // listFiles returns null for an unreadable folder; its children are then
                    // skipped and the delete below fails while it still has content.
                    if (folder.listFiles() != null) {
                        for (java.io.File child : folder.listFiles()) {
                            deleteRecursive(child);
                        }
                    }
                }
                folder.delete();
            }
        }
    }

    /**
     * Walks the copied tree under tempDir and records files and empty folders as paths relative to
     * tempDir. A folder with content is represented by its files, so zipFiles adds it only through
     * their paths. Example: tempDir holding a/b.txt and an empty folder c gives "a/b.txt" and "c".
     */
    private void collectZipEntries(java.io.File folder) {

        // Files and empty folders are stored relative to the temp folder.

        if (folder.isFile() || (folder.isDirectory()
                && (folder.list() != null && folder.list().length == 0))) {
            zipEntries.add(relativePath(folder.getAbsoluteFile().toString()));

        }

        if (folder.isDirectory()) {
            String children[] = folder.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    // A cancel stops the walk between children, leaving the list partial;
                    // compressSelected then skips zipping.
                    if (cancelled) {
                        return;
                    }
                    collectZipEntries(new java.io.File(folder, children[i]));
                }
            }
        }
    }

    /**
     * Adds up file lengths under folder recursively. For a plain file listFiles is null and the
     * result is 0, so callers pass a file's own length for files.
     */
    private long calculateSize(java.io.File folder) {
        long total = 0;
        java.io.File files[] = folder.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                total += files[i].isDirectory() ? calculateSize(files[i]) : files[i].length();
            }
        }
        return total;
    }

    /**
     * Each entry is read from tempDir under its name in zipEntries. Errors are logged and thrown
     * on, so the caller reports the failure; the archive's file is closed either way.
     */
    private void zipFiles(String outputPath) throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            if (sdCardMode) {

                // 1. Create ZipOutputStream from the FileOutputStream.
                // 2. If it is directory, add Zip Entry and continue.
                // 3. If it is file, then add Zip Entry and copy bytes from
                // 	  the FileInputStream.

                fileOutputStream = null;
                DocumentFile documentFile = DocumentFileUtils
                        .getDocumentFile(getActivity(), new java.io.File(outputPath), false, true);
                if (documentFile != null) {
                    fileOutputStream = (FileOutputStream) getActivity().getContentResolver()
                            .openOutputStream(documentFile.getUri());
                } else {
                    throw new FileNotFoundException("No document for " + outputPath);
                }
                ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
                for (String zipEntry : zipEntries) {
                    // Folders are written as entries whose names end with "/", which is how the
                    // zip format marks a directory; they carry no data.
                    if (new java.io.File(tempDir + java.io.File.separator + zipEntry).isDirectory()) {
                        ZipEntry entry = new ZipEntry(zipEntry + "/");
                        zipOutputStream.putNextEntry(entry);
                    } else {
                        ZipEntry entry = new ZipEntry(zipEntry);
                        zipOutputStream.putNextEntry(entry);
                        FileInputStream fileInputStream = new FileInputStream(tempDir +
                                java.io.File.separator + zipEntry);
                        byte[] buffer = new byte[2048];
                        int length = 0;
                        try {
                            while ((length = fileInputStream.read(buffer)) != -1 && !cancelled) {
                                zipOutputStream.write(buffer, 0, length);
                                doneBytes += length;
                                updateProgress();
                            }
                            // Each file entry is closed after its data so the next putNextEntry
                            // starts a new one.
                            zipOutputStream.closeEntry();
                        } finally {
                            fileInputStream.close();
                        }
                    }
                }
                zipOutputStream.close();
                fileOutputStream.flush();
            } else {

                // Off the SD card the archive is written straight to outputPath with a plain
                // FileOutputStream.
                fileOutputStream = new FileOutputStream(outputPath);
                ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
                for (String zipEntry : zipEntries) {
                    if (new java.io.File(tempDir + java.io.File.separator + zipEntry).isDirectory()) {
                        ZipEntry entry = new ZipEntry(zipEntry + "/");
                        zipOutputStream.putNextEntry(entry);
                    } else {
                        ZipEntry entry = new ZipEntry(zipEntry);
                        zipOutputStream.putNextEntry(entry);
                        FileInputStream fileInputStream = new FileInputStream(tempDir +
                                java.io.File.separator + zipEntry);
                        byte[] buffer = new byte[2048];
                        int length = 0;
                        try {
                            while ((length = fileInputStream.read(buffer)) > 0 && !cancelled) {
                                zipOutputStream.write(buffer, 0, length);
                                doneBytes += length;
                                updateProgress();
                            }
                            zipOutputStream.closeEntry();
                        } finally {
                            fileInputStream.close();
                        }
                    }
                }
                zipOutputStream.close();
                fileOutputStream.flush();
            }
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The finally block closes the archive's file on every path, including when an
            // exception is rethrown.
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

    /**
     * Strips tempDir and the one separator after it. Example: "/s/t/a/b.txt" with tempDir "/s/t"
     * gives "a/b.txt". The path must start with tempDir, or the substring is wrong.
     */
    private String relativePath(String path) {
        return path.substring(tempDir.length() + 1, path.length());
    }

    /**
     * Given a Vector of FileEntry elements, this method deletes the files.
     * If sdCardMode is checked, delete with DocumentFile, else, delete normally.
     */
    private boolean deleteFiles(Vector<FileEntry> files) {
        try {
            for (FileEntry file : files) {
                deleteRecursive(file.getFile());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Success is judged by existence after deletion, since deleteRecursive returns nothing;
        // one remaining file makes the whole call false.
        for (FileEntry fileData : files) {
            if (fileData.getFile().exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the text from the EditText View.
     *
     * @return String - the text from the View.
     */
    public String getUrlText() {
        // Before bindViews has run the field is null, so an empty string is returned.
        // Concatenating with "" turns the Editable into a String.
        if (urlEditText != null) {
            return "" + urlEditText.getText();
        } else {
            return "";
        }
    }

    /**
     * Tries suffixes "(1)", "(2)", ... until the upper-cased candidate is absent from names, so
     * names must already be upper-cased. For files the suffix goes before the last dot. Examples:
     * "photo.jpg" with PHOTO.JPG and PHOTO(1).JPG present gives "photo(2).jpg"; folder "docs"
     * gives "docs(1)"; "README" gives "README(1)".
     */
    protected String uniqueName(FileEntry entry, Vector<String> names) {
        String actualName = "";

        if (entry.getFile().isDirectory()) {
            actualName = entry.getFile().getName() + "(1)";
            int i = 1;
            while (names.contains(actualName.toUpperCase())) {
                i++;
                actualName = entry.getFile().getName() + "(" + i + ")";
            }
        } else {
            String simpleName = entry.getFile().getName();
            if (simpleName.lastIndexOf(".") != -1) {
                actualName = simpleName.substring(0, simpleName.lastIndexOf(".")) + "(1)"
                        + simpleName.substring(simpleName.lastIndexOf("."));
                int i = 1;
                while (names.contains(actualName.toUpperCase())) {
                    i++;
                    actualName = simpleName.substring(0, simpleName.lastIndexOf(".")) + "(" + i
                            + ")" + simpleName.substring(simpleName.lastIndexOf("."));
                }
            } else {
                actualName = simpleName + "(1)";
                int i = 1;
                while (names.contains(actualName.toUpperCase())) {
                    i++;
                    actualName = simpleName + "(" + i + ")";
                }
            }
        }
        return actualName;
    }

    /**
     * Request code 546 matches the picker started in showSdCardHintDialog. A picked tree that
     * grants access to the root is stored under the key checkSdCardPermission reads, and its
     * permission is made persistable so access lasts after a restart. Only the read and write
     * grant bits from the result are kept. A cancelled or wrong pick shows a message and reopens
     * the hint dialog.
     */
    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 546:
                if (resultCode == Activity.RESULT_OK) {
                    Uri treeUri = data.getData();
                    boolean granted = DocumentFileUtils.checkTreeUriAccess(getActivity(), rootFolder, treeUri.toString());
                    if (granted) {
                        Toast.makeText(getActivity(), R.string.permission_granted, Toast.LENGTH_LONG).show();
                        PreferenceStore.putString("keyUriExtSdCard", treeUri.toString(), getActivity());
                        int modeFlags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                        getActivity().getContentResolver().takePersistableUriPermission(treeUri, modeFlags);
                        return;
                    }
                }
                Toast.makeText(getActivity(), R.string.wrong_selection, Toast.LENGTH_LONG).show();
                showSdCardHintDialog();
                break;
        }
    }

    /**
     * Stops the running operation and removes its partial output. cancelled is set first so worker
     * loops stop at their next check, and cancel(true) keeps onPostExecute from running. The
     * dialog and progress view are closed here because the task's own onPostExecute will not do
     * it. Cleanup runs 100 ms later on a Handler of the calling thread's looper.
     */
    protected void cancelOperation(Dialog progressDialog, int operation) {
        cancelled = true;
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (progressView != null) {
            progressView.stop();
            progressView = null;
        }
        totalBytes = 0;
        doneBytes = 0;

        // The codes come from the cancel buttons: 4567 from compressSelected, 7526 from
        // transferFiles, 43527 from startUnzip; any other code only shows the toast.
        if (operation == 4567) {
            // Compressing: drop the partial archive and the temp folder.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    deleteRecursive(new java.io.File(zipTarget));
                    deleteRecursive(new java.io.File(tempDir));
                    tempDir = "";
                    zipTarget = "";
                    zipEntries.clear();
                    ((FileManagerHomeScreen) getActivity()).resetHeaders();
                    refreshPath();
                    refreshList(getFiles());
                }
            }, 100);
        } else if (operation == 7526) {
            // Copying/moving: drop whatever was already written.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    for (java.io.File file : createdFiles) {
                        deleteRecursive(file);
                    }
                    createdFiles.clear();
                    ((FileManagerHomeScreen) getActivity()).resetHeaders();
                    refreshPath();
                    refreshList(getFiles());
                }
            }, 100);
        } else if (operation == 43527) {
            // Extracting: drop the target folder.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    deleteRecursive(new java.io.File(unzipTarget));
                    unzipTarget = "";
                    ((FileManagerHomeScreen) getActivity()).resetHeaders();
                    refreshPath();
                    refreshList(getFiles());
                }
            }, 100);
        }

        Toast.makeText(getActivity(), getResources()
                        .getString(R.string.operation_canceled),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills the list with music for storage 1, 2 or 3. The label is set at once so isCategoryView
     * sees the category view; the loader runs on a background thread and fills files through
     * setFileList. refreshList then sorts and binds. Any other storage value leaves the label and
     * the list as they were.
     */
    public void showMusic(final Context context, final int storage) {

        if (storage == 1) {
            urlEditText.setText("All Music (Internal Storage) :");
        } else if (storage == 2) {
            urlEditText.setText("All Music (SD Card) :");
        } else if (storage == 3) {
            urlEditText.setText("All Music (USB Storage) :");
        }
        urlEditText.setSelection(urlEditText.length());

        new AsyncTask<Void, Void, Void>() {

            private ProgressDialog progressDialog;

            @Override
            protected Void doInBackground(Void... arg) {

                // These storage keys are passed unchanged to the FileUtils loaders and must match
                // the keys those loaders expect.
                String internal = "loadFomInternal";
                String external = "loadFromExternal";
                String usb = "loadFromUsbStorage";

                if (storage == 1) {
                    setFileList(FileUtils.loadMusic(context, internal));
                } else if (storage == 2) {
                    setFileList(FileUtils.loadMusic(context, external));
                } else if (storage == 3) {
                    setFileList(FileUtils.loadMusic(context, usb));
                } else {
                    return null;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The loading dialog closes before refreshList opens its own dialog for sorting,
                // and it is refreshList that sets ready back to true.
                progressDialog.dismiss();
                refreshList(getFiles());
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setReady(false);
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getResources().getString(R.string.loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }.execute();
    }

    /**
     * Same flow as showMusic, but the list comes from loadStorage on dir. dir is saved first so a
     * later searchForThat in this category reloads the same folder.
     */
    public void showDocuments(final Context context, final String dir, final int storage) {

        this.documentsFolder = dir;

        if (storage == 1) {
            urlEditText.setText("All Documents (Internal Storage) :");
        } else if (storage == 2) {
            urlEditText.setText("All Documents (SD Card) :");
        } else if (storage == 3) {
            urlEditText.setText("All Documents (USB Storage) :");
        }

        urlEditText.setSelection(urlEditText.length());
        new AsyncTask<Void, Void, Void>() {

            private ProgressDialog progressDialog;

            @Override
            protected Void doInBackground(Void... arg) {
                loadStorage(context, dir);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                progressDialog.dismiss();
                refreshList(getFiles());
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setReady(false);
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getResources().getString(R.string.loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }.execute();
    }

    /**
     * Detects a quick horizontal swipe: on release, horizontal travel must exceed 20 dp, the
     * gesture must take under 300 ms, and horizontal travel must beat vertical. Rightward swipes
     * send 12 to switchScreen, leftward ones 11. Example: down (100, 500), up (400, 540) after 200
     * ms with a 60 px threshold gives dx 300, dy 40, so 12.
     */
    protected void handleSwipe(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            swipeThreshold = FileUtils.dpToPx(getActivity(), 20.0F);
            downTime = System.currentTimeMillis();
            downX = (int) event.getX();
            downY = (int) event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Cleared here, before a swipe may set it again, so only a click ending a swipe is
            // suppressed and the next plain tap works.
            suppressClicks = false;
            int upX = (int) event.getX();
            int upY = (int) event.getY();

            deltaX = upX - downX;
            deltaY = upY - downY;

            if (Math.abs(deltaX) > swipeThreshold
                    && System.currentTimeMillis() - downTime < 300) {
                // Traced by sign: any dx above 0 reaches switchScreen(12) whatever dy is, and any
                // dx below 0 reaches switchScreen(11). dx cannot be 0 here because its absolute
                // value passed the threshold.
                if (deltaX > 0 || deltaY > 0) {
                    if (deltaX >= 0 && deltaY <= 0) {
                        if (Math.abs(deltaX) > Math.abs(deltaY)) {
                            switchScreen(12);
                        }
                    } else if (deltaX > 0 || deltaY < 0) {
                        if (deltaX >= 0 && deltaY >= 0) {
                            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                                switchScreen(12);
                            }
                        }
                    } else {
                        if (Math.abs(deltaX) > Math.abs(deltaY)) {
                            switchScreen(11);
                        }
                    }
                } else {
                    if (Math.abs(deltaX) > Math.abs(deltaY)) {
                        switchScreen(11);
                    }
                }
            }
        }
    }

    /**
     * Hands the touch event and the top of whichever view is named by key to the home screen,
     * which uses them for its long-press handling.
     */
    protected void updateVisibleRect(MotionEvent event, String key) {
        View targetView = key.equals("grid") ? gridView : listView;
        targetView.getGlobalVisibleRect(visibleRect);
        ((FileManagerHomeScreen) getActivity())
                .handleLongPressTouch(event, visibleRect.top);
    }

    /**
     * position is an entry index, row times four plus slot. The bounds check drops taps on the
     * empty slots of a short last row. In normal mode a folder is opened in place, a .zip shows
     * its details with open and extract buttons, and any other file is opened by another app. In
     * mark mode the tap toggles selection and repaints the slot.
     */
    protected void onGridItemClicked(LinearLayout layout, CustomImageViewForGridList imageView, int position) {
        if (position < getFiles().size()) {
            if (!((FileManagerHomeScreen) getActivity()).isMarkMode()) {
                if (getFiles() != null
                        && getFiles().get(position).getFile().isDirectory()) {
                    ((FileManagerHomeScreen) getActivity()).resetHeaders();
                    navigator.setCurrentDir(getFiles().get(position)
                            .getFile());
                    refreshPath();
                    refreshList(getFiles());
                } else {
                    if (FileUtils.getExtension(getFiles().get(position).getFile()
                            .getAbsolutePath()).equals(".zip")) {
                        showDetails(getFiles().get(position).getFile());
                    } else {
                        openFile(getFiles().get(position).getFile());
                    }
                }
            } else {
                if (getFiles().get(position).isSelected()) {
                    getFiles().get(position).setSelected(false);
                    imageView.setSelectedToDraw(false);
                    layout.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    getFiles().get(position).setSelected(true);
                    imageView.setSelectedToDraw(true);
                    layout.setBackgroundColor(0xFF00FEFC);
                }
                // Update the Selected Count in the HomeScreen.
                ((FileManagerHomeScreen) getActivity()).updateSelectionCount();
            }
        }
    }

    /**
     * Fills a details dialog for detailFile or, when it is null, for the first selected entry.
     * Only a given file gets the open and extract buttons. For a folder the counts cover direct
     * children only while the size is recursive. With no file found the dialog opens without
     * details.
     */
    public void showDetails(java.io.File detailFile) {
        final Dialog dialog = new Dialog(getActivity(),

                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.file_m_dialog_details);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().getAttributes().dimAmount = 0.85f;

        ImageView fileFolderIcon = (ImageView) dialog.findViewById(R.id.fileFolderIcon);
        TextView name = (TextView) dialog.findViewById(R.id.fileName);
        TextView type = (TextView) dialog.findViewById(R.id.type);
        TextView path = (TextView) dialog.findViewById(R.id.path);
        TextView childsCount = (TextView) dialog.findViewById(R.id.childs);
        TextView size = (TextView) dialog.findViewById(R.id.size);
        TextView modified = (TextView) dialog.findViewById(R.id.modified);

        // Initialize it with the given file. If not available, check for
        // selected file. A given file also gets the open and extract buttons.

        if (detailFile == null) {
            for (FileEntry2 fileEntry : getFiles()) {
                if (fileEntry.isSelected()) {
                    detailFile = fileEntry.getFile();
                    break;
                }
            }
        } else {
            LinearLayout bottomLayout = (LinearLayout) dialog
                    .findViewById(R.id.detailBottomLayout);
            bottomLayout.setVisibility(View.VISIBLE);
            ImageView open = (ImageView) dialog.findViewById(R.id.detailOpen);
            ImageView delete = (ImageView) dialog.findViewById(R.id.detailDeleteUnzip);
            delete.setImageResource(R.drawable.selector_dialog_extract);
            final java.io.File finalDetailFile = detailFile;
            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFile(finalDetailFile);
                }
            });
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    extract(finalDetailFile);
                }
            });
        }

        if (detailFile != null) {
            name.setText("" + detailFile.getName());
            path.setText("" + detailFile.getAbsolutePath());
            modified.setText(""
                    + formatDate(detailFile.lastModified(), "MMM dd,yyyy hh:mm:ss a"));
            long sizeVal = 0;
            int folderCount = 0, fileCount = 0;
            if (detailFile.isDirectory()) {
                fileFolderIcon.setImageBitmap(IconLoader.loadBitmap(getActivity(),
                        R.drawable.folder_icon));
                type.setText("Folder");
                java.io.File files[] = detailFile.listFiles();
                if (files != null) {
                    for (java.io.File file : files) {
                        if (file.isDirectory()) {
                            folderCount++;
                        } else {
                            fileCount++;
                        }
                    }
                }
                childsCount.setText(folderCount + " Folders,  " + fileCount + " Files");
                // Recursive size, so a large folder makes this dialog slow to open since it runs
                // on the UI thread.
                sizeVal = calculateSize(detailFile);
            } else {
                fileFolderIcon
                        .setImageBitmap(IconLoader.loadBitmap(getActivity(), FileUtils
                                .getIconResource(new FileEntry2(detailFile))));
                type.setText("File");
                childsCount.setText("NaN");
                sizeVal = detailFile.length();
            }
            size.setText(FileUtils.formatSize(sizeVal));
        }

        dialog.show();
    }

    /**
     * A destination folder is created only if absent, so copying onto an existing folder merges
     * into it. The cancel flag is checked between children and after every 2048-byte buffer, and a
     * cancelled file is left partly written. doneBytes grows by every byte written, which feeds
     * updateProgress. On the SD card, when no document file comes back for dest, nothing is written
     * and a FileNotFoundException is thrown; the same goes for a folder that cannot be made there.
     */
    public void copyRecursive(java.io.File source, java.io.File dest) throws IOException {
        if (source.isDirectory()) {
            if (!dest.exists()) {
                if (sdCardMode) {
                    if (!DocumentFileUtils.mkdirs(getActivity(), dest)) {
                        throw new FileNotFoundException("No document for " + dest);
                    }
                } else {
                    dest.mkdir();
                }
            }
            String children[] = source.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (cancelled) {
                        return;
                    }
                    copyRecursive(new java.io.File(source, children[i]),
                            new java.io.File(dest, children[i]));
                }
            }
        } else {
            // The source is opened before the try block, so a source that cannot be read throws
            // before any destination is created.
            InputStream in = new FileInputStream(source);
            OutputStream out = null;

            // Both streams are closed also when the destination cannot be made or a write fails.
            try {
                if (!sdCardMode) {
                    out = new FileOutputStream(dest);

                    byte[] buf = new byte[2048];
                    int len = 0;
                    while ((len = in.read(buf)) > 0 && !cancelled) {
                        out.write(buf, 0, len);
                        doneBytes += len;
                        updateProgress();
                    }
                } else {
                    DocumentFile docFile = DocumentFileUtils
                            .getDocumentFile(getActivity(), dest, false,
                                    true);
                    if (docFile != null) {
                        out = getActivity().getContentResolver().openOutputStream(docFile.getUri());
                    } else {
                        in.close();
                        throw new FileNotFoundException("No document for " + dest);
                    }

                    if (out != null) {
                        byte[] buf = new byte[2048];
                        int len = 0;
                        while ((len = in.read(buf)) != -1 && !cancelled) {
                            out.write(buf, 0, len);
                            doneBytes += len;
                            updateProgress();
                        }
                    }
                }
            } finally {
                in.close();
                if (out != null) {
                    // Flushed before close so buffered bytes reach the destination.
                    out.flush();
                    out.close();
                }
            }
        }
    }

    /**
     * Extracts file into a new folder folderName under the current folder on a background task.
     * The folder was already created by showExtractDialog. Progress compares bytes written with
     * the archive's length. The cancel button calls cancelOperation with 43527, which deletes the
     * whole target folder.
     */
    protected void startUnzip(final java.io.File file, final String folderName) {

        totalBytes = 0;
        doneBytes = 0;
        cancelled = false;
        currentTask = null;
        progressView = null;
        unzipTarget = "";

        currentTask = new AsyncTask<Void, Void, Boolean>() {

            Dialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setReady(false);
                progressDialog = new Dialog(getActivity(),

                        android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                progressDialog.setContentView(R.layout.file_m_dialog_unzip_progress);
                progressDialog.getWindow().getAttributes().windowAnimations = R.style.dialog;
                progressDialog.setCancelable(false);

                progressView = (CustomCopyOrZipProgressView) progressDialog
                        .findViewById(R.id.customCopyOrZipProgressView1);

                final LinearLayout cancle = (LinearLayout) progressDialog
                        .findViewById(R.id.cancleLayout);

                // The compressed length is the total, while extractZip counts uncompressed bytes,
                // so the bar can reach 100 before extraction ends.
                totalBytes = file.length();

                progressView.start();
                cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelOperation(progressDialog, 43527);
                    }
                });

                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Set in the background but before extraction starts, so a cancel from then on
                // knows which folder to delete.
                unzipTarget = navigator.getCurrentDir().getAbsolutePath() + java.io.File.separator + folderName;
                return extractZip(file.getAbsolutePath(), unzipTarget);
            }

            @Override
            protected void onPostExecute(Boolean ok) {

                progressDialog.dismiss();

                if (progressView != null) {
                    progressView.stop();
                    progressView = null;
                }

                if (!ok) {
                    // File.delete removes the target only when it is empty, so after a partial
                    // failure extracted files stay.
                    new java.io.File(unzipTarget).delete();
                }

                Toast toast = !ok ? Toast.makeText(getActivity(), getResources()
                                .getString(R.string.operation_failed),
                        Toast.LENGTH_SHORT) : Toast
                        .makeText(
                                getActivity(),
                                "Files extracted to "
                                        + unzipTarget + ".",
                                Toast.LENGTH_LONG);

                toast.show();

                ((FileManagerHomeScreen) getActivity()).resetHeaders();
                refreshPath();
                refreshList(getFiles());
                totalBytes = 0;
                doneBytes = 0;
                unzipTarget = "";
                cancelled = false;
                currentTask = null;
            }
        };

        currentTask.execute();
    }

    /**
     * Handles a long press. On an already selected entry it opens the long-press view. Otherwise
     * it sets ready, shows the selection header and then treats the press as a click, which
     * toggles the entry when mark mode is on. For the grid, position is already an entry index and
     * only the slot views are looked up here.
     */
    protected void handleItemClick(String key, int position, View v) {
        if (position < getFiles().size() && getFiles().get(position).isSelected()) {
            ((FileManagerHomeScreen) getActivity()).showLongPressView();
        } else if (position < getFiles().size()) {
            setReady(true);
            ((FileManagerHomeScreen) getActivity()).showSelectionHeader();
            if (key.equals("list")) {
                handleListItemClick("list", v, position);
            } else {
                int width = screenWidth / 4;
                LinearLayout layout = null;
                CustomImageViewForGridList imageView = null;
                // A touchX at or past screenWidth gives a quotient of 4 or more, and the default
                // case ignores the press.
                switch (touchX / width) {
                    case 0:
                        layout = (LinearLayout) v.findViewById(R.id.bgColorLayout1);
                        imageView = (CustomImageViewForGridList) v
                                .findViewById(R.id.folderImageView1);
                        break;
                    case 1:
                        layout = (LinearLayout) v.findViewById(R.id.bgColorLayout2);
                        imageView = (CustomImageViewForGridList) v
                                .findViewById(R.id.folderImageView2);
                        break;
                    case 2:
                        layout = (LinearLayout) v.findViewById(R.id.bgColorLayout3);
                        imageView = (CustomImageViewForGridList) v
                                .findViewById(R.id.folderImageView3);
                        break;
                    case 3:
                        layout = (LinearLayout) v.findViewById(R.id.bgColorLayout4);
                        imageView = (CustomImageViewForGridList) v
                                .findViewById(R.id.folderImageView4);
                        break;
                    default:
                        return;
                }
                onGridItemClicked(layout, imageView, position);
            }
        }
    }

    /**
     * List counterpart of onGridItemClicked; each row holds one entry, so its selection views are
     * found by fixed ids on the row view. position is not bounds-checked here.
     */
    protected void handleListItemClick(String key, View v, int position) {
        if (!((FileManagerHomeScreen) getActivity()).isMarkMode()) {
            if (getFiles() != null
                    && getFiles().get(position).getFile().isDirectory()) {
                ((FileManagerHomeScreen) getActivity()).resetHeaders();
                navigator.setCurrentDir(getFiles().get(position)
                        .getFile());
                refreshPath();
                refreshList(getFiles());
            } else {
                if (FileUtils.getExtension(getFiles().get(position).getFile()
                        .getAbsolutePath()).equals(".zip")) {
                    showDetails(getFiles().get(position).getFile());
                } else {
                    openFile(getFiles().get(position).getFile());
                }
            }
        } else {
            if (getFiles().get(position).isSelected()) {
                getFiles().get(position).setSelected(false);
                ((CustomImageViewForGridList) v
                        .findViewById(R.id.folderImageView))
                        .setSelectedToDraw(false);
                ((LinearLayout) v.findViewById(R.id.bgColorLayout))
                        .setBackgroundColor(Color.TRANSPARENT);
            } else {
                getFiles().get(position).setSelected(true);
                ((CustomImageViewForGridList) v
                        .findViewById(R.id.folderImageView))
                        .setSelectedToDraw(true);
                ((LinearLayout) v.findViewById(R.id.bgColorLayout))
                        .setBackgroundColor(0xFF00FEFC);
            }
            // Update the Selected Count in the HomeScreen.
            ((FileManagerHomeScreen) getActivity()).updateSelectionCount();
        }
    }

    /**
     * Sorts entries on a background thread by the "sortKey" preference: 1 name, 2 size largest
     * first, 3 newest first, 1034 size smallest first, 1047 name reversed, 2221 extension; any
     * other value keeps the order. onPostExecute re-enables the fragment, sets ready and binds a
     * fresh adapter to the list or grid chosen by folderTypeStoreKey.
     */
    public void refreshList(final Vector<FileEntry2> entries) {
        new AsyncTask<Void, Void, Void>() {

            private ProgressDialog progressDialog;

            @Override
            protected Void doInBackground(Void... arg) {

                if (PreferenceStore.getInt("sortKey", getActivity().getApplicationContext()) == 1) {
                    sortByName(entries);
                } else if (PreferenceStore.getInt("sortKey", getActivity().getApplicationContext()) == 2) {
                    sortBySizeDesc(entries);
                } else if (PreferenceStore.getInt("sortKey", getActivity().getApplicationContext()) == 3) {
                    sortByDateDesc(entries);
                } else if (PreferenceStore.getInt("sortKey", getActivity().getApplicationContext()) == 1034) {
                    sortBySizeAsc(entries);
                } else if (PreferenceStore.getInt("sortKey", getActivity().getApplicationContext()) == 1047) {
                    sortByNameDesc(entries);
                } else if (PreferenceStore.getInt("sortKey", getActivity().getApplicationContext()) == 2221) {
                    sortByExtension(entries);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                progressDialog.dismiss();
                setEnabled(true);
                setReady(true);
                ((FileManagerHomeScreen) getActivity()).setFolderViewEnabled(true);
                // A null vector binds no adapter, leaving whatever the views showed before.
                if (entries != null) {
                    if (PreferenceStore.getBoolean("folderTypeStoreKey", getView().getContext())) {
                        listView.setVisibility(View.GONE);
                        gridView.setVisibility(View.VISIBLE);
                        FileGridAdapter adapter = new FileGridAdapter(getActivity(),
                                R.layout.file_m_folder_grid_view, entries, screenWidth);
                        gridView.setAdapter(adapter);
                        gridView.setEmptyView(emptyView);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.GONE);
                        FileListAdapter adapter = new FileListAdapter(getActivity(),
                                R.layout.file_m_folder_list_view, entries, screenWidth);
                        listView.setAdapter(adapter);
                        listView.setEmptyView(emptyView);
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setReady(false);
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getResources().getString(R.string.loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }.execute();
    }

    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }

    /**
     * Renames every selected entry to newName. One entry gets no suffix; several get "(1)", "(2)"
     * and so on in list order. Example: three selected with newName "trip" and extension "jpg"
     * become trip(1).jpg, trip(2).jpg and trip(3).jpg. Every entry is attempted; one failure makes
     * the result false. With nothing selected it returns false.
     */
    public boolean renameSelected(String newName, String extension) {

        Vector<java.io.File> selectedFiles = new Vector<java.io.File>();
        for (FileEntry2 fileEntry : getFiles()) {
            if (fileEntry.isSelected()) {
                selectedFiles.add(fileEntry.getFile());
            }
        }

        if (selectedFiles.size() != 0) {
            if (selectedFiles.size() == 1) {
                return renameFile(selectedFiles.get(0), newName, extension, "");
            } else {
                int i = 1;
                boolean status = true;
                for (java.io.File file : selectedFiles) {
                    boolean renamed = renameFile(file, newName, extension, "(" + (i++) + ")");
                    status = status == false ? false : renamed;
                }
                return status;
            }
        }
        return false;
    }

    /**
     * Checks a paste before handing it to transferFiles. It is refused in category and search
     * views, when entries is empty, and when the current folder lies inside one of the entries. A
     * name clash, ignoring case, opens a dialog whose Rename choice copies with unique names
     * (987); without clashes names are kept (98). true means a transfer or the dialog was started,
     * not that it finished.
     */
    public boolean paste(final Vector<FileEntry> entries, final int mode) {
        Log.d("Folders to copy .. .", "" + entries.size());
        createdFiles.clear();
        if (!isCategoryView() && !("" + urlEditText.getText()).equals("Search Results :")) {
            if (entries.size() != 0) {
                // A folder can't be pasted into itself or one of its subfolders.
                boolean intoSubfolder = false;
                for (FileEntry entry : entries) {
                    // Both paths get a trailing "/" so a sibling folder sharing a prefix, such as
                    // "/s/ab" against "/s/a", is not taken for a subfolder. Example: current
                    // "/s/a/b" and entry "/s/a" give "/s/a/b/" containing "/s/a/", so the paste is
                    // refused.
                    if ((navigator.getCurrentDir().getAbsolutePath() + "/")
                            .contains(entry.getFile().getAbsolutePath() + "/")) {
                        intoSubfolder = true;
                        break;
                    }
                }
                if (!intoSubfolder) {
                    boolean exists = false;
                    for (FileEntry2 fileEntry : getFiles()) {
                        for (FileEntry entry : entries) {
                            if (fileEntry.getFile().getName().equalsIgnoreCase(entry.getFile().getName())) {
                                exists = true;
                                break;
                            }
                        }
                    }
                    if (exists) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("FILE(S) ALREADY EXIST");
                        builder.setMessage(getResources().getString(R.string.files_already_exist_string));
                        builder.setCancelable(false);
                        builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                transferFiles(entries, 987, mode);
                            }
                        });
                        builder.setNegativeButton("Cancel", null);
                        builder.show();
                    } else {
                        transferFiles(entries, 98, mode);
                    }
                    return true;
                }
                int messageId;
                if (mode == 987) {
                    messageId = R.string.cant_copy_in_subfilder;
                } else if (mode == 765) {
                    messageId = R.string.cant_move_in_subfilder;
                } else if (mode == 543) {
                    messageId = R.string.cant_copy_move_in_subfilder;
                } else {
                    // An unknown mode refuses without a message.
                    return false;
                }
                Toast.makeText(getActivity(), getResources().getString(messageId), Toast.LENGTH_SHORT).show();
                return false;
            }
            Toast.makeText(getActivity(), getResources().getString(R.string.nothing_selected), Toast.LENGTH_SHORT).show();
            return false;
        }
        int messageId;
        if (mode == 987) {
            messageId = R.string.cant_copy_here;
        } else if (mode == 765) {
            messageId = R.string.cant_move_here;
        } else if (mode == 543) {
            messageId = R.string.cant_copy_move_here;
        } else {
            return false;
        }
        Toast.makeText(getActivity(), getResources().getString(messageId), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Rebuilds the home screen's selected-file list from the selection flags, clearing it first so
     * it never keeps stale files.
     */
    public void collectSelectedFiles() {
        ((FileManagerHomeScreen) getActivity()).getSelectedFiles().clear();
        if (getFiles() != null) {
            for (FileEntry2 fileEntry : getFiles()) {
                if (fileEntry.isSelected()) {
                    ((FileManagerHomeScreen) getActivity()).getSelectedFiles().add(fileEntry.getFile());
                }
            }
        }
    }

    /**
     * On the SD card each selected entry is deleted through DocumentFileUtils and judged by its
     * return value. Otherwise deleteRecursive runs on each selected entry and success is judged
     * afterwards by whether any of them still exists.
     */
    public boolean deleteSelected() {
        boolean status = true;
        if (sdCardMode) {
            for (FileEntry2 fileEntry : getFiles()) {
                if (fileEntry.isSelected() && !DocumentFileUtils.deleteFile(getActivity(), fileEntry.getFile())) {
                    status = false;
                }
            }
            return status;
        }
        try {
            if (getFiles() != null) {
                for (FileEntry2 fileEntry : getFiles()) {
                    if (fileEntry.isSelected()) {
                        deleteRecursive(fileEntry.getFile());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        for (FileEntry2 fileEntry : getFiles()) {
            if (fileEntry.isSelected() && fileEntry.getFile().exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks every entry selected, then repaints only the row views now attached to the visible
     * list or grid. In the grid each row view has four slots whose layout tag holds an entry
     * index; indexes at or past the entry count belong to empty slots and are left unpainted.
     */
    public void selectAll() {
        for (FileEntry2 fileEntry : getFiles()) {
            fileEntry.setSelected(true);
        }
        if (gridView.getVisibility() == View.VISIBLE) {
            int[] layoutIds = {R.id.bgColorLayout1, R.id.bgColorLayout2, R.id.bgColorLayout3, R.id.bgColorLayout4};
            int[] imageIds = {R.id.folderImageView1, R.id.folderImageView2, R.id.folderImageView3, R.id.folderImageView4};
            for (int i = 0; i < gridView.getChildCount(); i++) {
                View child = gridView.getChildAt(i);
                for (int slot = 0; slot < 4; slot++) {
                    LinearLayout layout = (LinearLayout) child.findViewById(layoutIds[slot]);
                    CustomImageViewForGridList imageView = (CustomImageViewForGridList) child
                            .findViewById(imageIds[slot]);
                    if ((Integer) layout.getTag() < files.size()) {
                        imageView.setSelectedToDraw(true);
                        layout.setBackgroundColor(0xFF00FEFC);
                    }
                }
            }
        } else {
            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);
                LinearLayout layout = (LinearLayout) child.findViewById(R.id.bgColorLayout);
                ((CustomImageViewForGridList) child.findViewById(R.id.folderImageView))
                        .setSelectedToDraw(true);
                layout.setBackgroundColor(0xFF00FEFC);
            }
        }
    }

    /**
     * Reverse of selectAll: every flag is cleared and the attached row views are painted back to
     * transparent.
     */
    public void deselectAll() {
        for (FileEntry2 fileEntry : getFiles()) {
            fileEntry.setSelected(false);
        }
        if (gridView.getVisibility() == View.VISIBLE) {
            int[] layoutIds = {R.id.bgColorLayout1, R.id.bgColorLayout2, R.id.bgColorLayout3, R.id.bgColorLayout4};
            int[] imageIds = {R.id.folderImageView1, R.id.folderImageView2, R.id.folderImageView3, R.id.folderImageView4};
            for (int i = 0; i < gridView.getChildCount(); i++) {
                View child = gridView.getChildAt(i);
                for (int slot = 0; slot < 4; slot++) {
                    LinearLayout layout = (LinearLayout) child.findViewById(layoutIds[slot]);
                    CustomImageViewForGridList imageView = (CustomImageViewForGridList) child
                            .findViewById(imageIds[slot]);
                    if ((Integer) layout.getTag() < files.size()) {
                        imageView.setSelectedToDraw(false);
                        layout.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        } else {
            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);
                LinearLayout layout = (LinearLayout) child.findViewById(R.id.bgColorLayout);
                ((CustomImageViewForGridList) child.findViewById(R.id.folderImageView))
                        .setSelectedToDraw(false);
                layout.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Replaces the selection with every folder. The highlight is applied only to attached slots
     * whose tagged entry is a folder. With no folders it shows a toast and leaves the selection
     * empty, since clearSelection already ran.
     */
    public void selectFolders() {
        clearSelection();
        boolean found = false;
        for (FileEntry2 fileEntry : getFiles()) {
            if (fileEntry.getFile().isDirectory()) {
                fileEntry.setSelected(true);
                found = true;
            }
        }
        if (found) {
            if (gridView.getVisibility() == View.VISIBLE) {
                int[] layoutIds = {R.id.bgColorLayout1, R.id.bgColorLayout2, R.id.bgColorLayout3, R.id.bgColorLayout4};
                int[] imageIds = {R.id.folderImageView1, R.id.folderImageView2, R.id.folderImageView3, R.id.folderImageView4};
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    View child = gridView.getChildAt(i);
                    for (int slot = 0; slot < 4; slot++) {
                        LinearLayout layout = (LinearLayout) child.findViewById(layoutIds[slot]);
                        CustomImageViewForGridList imageView = (CustomImageViewForGridList) child
                                .findViewById(imageIds[slot]);
                        if ((Integer) layout.getTag() < files.size()
                                && getFiles().get((Integer) layout.getTag()).getFile().isDirectory()) {
                            imageView.setSelectedToDraw(true);
                            layout.setBackgroundColor(0xFF00FEFC);
                        }
                    }
                }
            } else {
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    LinearLayout layout = (LinearLayout) child.findViewById(R.id.bgColorLayout);
                    CustomImageViewForGridList imageView = (CustomImageViewForGridList) child
                            .findViewById(R.id.folderImageView);
                    if (getFiles().get((Integer) layout.getTag()).getFile().isDirectory()) {
                        imageView.setSelectedToDraw(true);
                        layout.setBackgroundColor(0xFF00FEFC);
                    }
                }
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.nothing_to_select), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as selectFolders, but selects every entry that is not a folder.
     */
    public void selectFiles() {
        clearSelection();
        boolean found = false;
        for (FileEntry2 fileEntry : getFiles()) {
            if (!fileEntry.getFile().isDirectory()) {
                fileEntry.setSelected(true);
                found = true;
            }
        }
        if (found) {
            if (gridView.getVisibility() == View.VISIBLE) {
                int[] layoutIds = {R.id.bgColorLayout1, R.id.bgColorLayout2, R.id.bgColorLayout3, R.id.bgColorLayout4};
                int[] imageIds = {R.id.folderImageView1, R.id.folderImageView2, R.id.folderImageView3, R.id.folderImageView4};
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    View child = gridView.getChildAt(i);
                    for (int slot = 0; slot < 4; slot++) {
                        LinearLayout layout = (LinearLayout) child.findViewById(layoutIds[slot]);
                        CustomImageViewForGridList imageView = (CustomImageViewForGridList) child
                                .findViewById(imageIds[slot]);
                        if ((Integer) layout.getTag() < files.size()
                                && !getFiles().get((Integer) layout.getTag()).getFile().isDirectory()) {
                            imageView.setSelectedToDraw(true);
                            layout.setBackgroundColor(0xFF00FEFC);
                        }
                    }
                }
            } else {
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    LinearLayout layout = (LinearLayout) child.findViewById(R.id.bgColorLayout);
                    CustomImageViewForGridList imageView = (CustomImageViewForGridList) child
                            .findViewById(R.id.folderImageView);
                    if (!getFiles().get((Integer) layout.getTag()).getFile().isDirectory()) {
                        imageView.setSelectedToDraw(true);
                        layout.setBackgroundColor(0xFF00FEFC);
                    }
                }
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.nothing_to_select), Toast.LENGTH_SHORT).show();
        }
    }

    public int getFileCount() {
        return getFiles().size();
    }

    /**
     * Counts selection flags in a linear pass; clearSelection uses it to skip view work when
     * nothing is selected.
     */
    public int getSelectedCount() {
        int count = 0;
        for (FileEntry2 fileEntry : getFiles()) {
            if (fileEntry.isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reruns whichever loader produced currentCategory, passing the home screen's current tab as
     * the storage number. Unlike reload it goes by currentCategory, not by the text field, so it
     * still finds the category after a search has replaced the label. Any other value reloads the
     * current folder.
     */
    public void reloadCurrent() {
        if (currentCategory.equals("All Music (Internal Storage) :") ||
                currentCategory.equals("All Music (SD Card) :") ||
                currentCategory.equals("All Music (USB Storage) :")) {
            showMusic(getActivity(), ((FileManagerHomeScreen) getActivity()).getCurrentTab());
        } else if (currentCategory.equals("All Images (Internal Storage) :") ||
                currentCategory.equals("All Images (SD Card) :") ||
                currentCategory.equals("All Images (USB Storage) :")) {
            showImages(getActivity(), ((FileManagerHomeScreen) getActivity()).getCurrentTab());
        } else if (currentCategory.equals("All Videos (Internal Storage) :") ||
                currentCategory.equals("All Videos (SD Card) :") ||
                currentCategory.equals("All Videos (USB Storage) :")) {
            showVideos(getActivity(), ((FileManagerHomeScreen) getActivity()).getCurrentTab());
        } else if (currentCategory.equals("All Documents (Internal Storage) :") ||
                currentCategory.equals("All Documents (SD Card) :") ||
                currentCategory.equals("All Documents (USB Storage) :")) {
            ((FileManagerHomeScreen) getActivity()).showAllDocuments(((FileManagerHomeScreen) getActivity()).getCurrentTab());
        } else {
            refreshPath();
            refreshList(getFiles());
        }
    }

    /**
     * "Search Results :" is one of the labels that paste, backButton and reload check, so setting
     * it switches those methods into search behaviour.
     */
    public void setSearchResultsText() {
        urlEditText.setText("Search Results :");
        urlEditText.setSelection(urlEditText.length());
    }

    public Vector<FileEntry2> getFiles() {
        return files;
    }

    public String getCurrentCategory() {
        return currentCategory;
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    /**
     * Shares every selected entry in one ACTION_SEND_MULTIPLE intent. Each file is turned into a
     * FileProvider uri under the same authority as openFile, and the read grant lets the chosen
     * app open them. With nothing selected an empty list is still sent.
     */
    public void shareSelected() {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (FileEntry2 fileEntry : getFiles()) {
            if (fileEntry.isSelected()) {
                uris.add(FileProvider.getUriForFile(getContext(),
                        "com.renlazo.speedboosterplus" + ".com.renlazo.speedboosterplus" + ".provider",
                        fileEntry.getFile()));
            }
        }
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(intent, "Share files using :"));
    }

    /**
     * True only for the twelve exact labels the show methods write; any change to those texts must
     * be repeated here.
     */
    public boolean isCategoryView() {
        String text = "" + getUrlText();
        return text.equals("All Music (Internal Storage) :")
                || text.equals("All Images (Internal Storage) :")
                || text.equals("All Videos (Internal Storage) :")
                || text.equals("All Documents (Internal Storage) :")
                || text.equals("All Music (SD Card) :")
                || text.equals("All Images (SD Card) :")
                || text.equals("All Videos (SD Card) :")
                || text.equals("All Documents (SD Card) :")
                || text.equals("All Music (USB Storage) :")
                || text.equals("All Images (USB Storage) :")
                || text.equals("All Videos (USB Storage) :")
                || text.equals("All Documents (USB Storage) :");
    }

    /**
     * Reloads whatever the text field currently shows. ready is cleared at once so repeated taps
     * during a load do nothing; refreshList's onPostExecute sets it again. Search results are
     * rerun through the home screen with a null key.
     */
    public void reload() {
        if (isReady()) {
            setReady(false);
            String text = "" + urlEditText.getText();
            if (text.equals("All Music (Internal Storage) :") ||
                    text.equals("All Music (SD Card) :") ||
                    text.equals("All Music (USB Storage) :")) {
                showMusic(getActivity(), ((FileManagerHomeScreen) getActivity()).getCurrentTab());
            } else if (text.equals("All Images (Internal Storage) :") ||
                    text.equals("All Images (SD Card) :") ||
                    text.equals("All Images (USB Storage) :")) {
                showImages(getActivity(), ((FileManagerHomeScreen) getActivity()).getCurrentTab());
            } else if (text.equals("All Videos (Internal Storage) :") ||
                    text.equals("All Videos (SD Card) :") ||
                    text.equals("All Videos (USB Storage) :")) {
                showVideos(getActivity(), ((FileManagerHomeScreen) getActivity()).getCurrentTab());
            } else if (text.equals("All Documents (Internal Storage) :") ||
                    text.equals("All Documents (SD Card) :") ||
                    text.equals("All Documents (USB Storage) :")) {
                ((FileManagerHomeScreen) getActivity()).showAllDocuments(((FileManagerHomeScreen) getActivity()).getCurrentTab());
            } else if (text.equals("Search Results :")) {
                ((FileManagerHomeScreen) getActivity()).searchForThat(null);
            } else {
                refreshPath();
                refreshList(getFiles());
            }
        }
    }

    /**
     * Does nothing when no entry is selected. Otherwise it clears every flag and repaints the
     * attached row views, skipping grid slots whose tag points past the last entry.
     */
    public void clearSelection() {
        if (getSelectedCount() != 0) {
            if (getFiles() != null) {
                for (FileEntry2 fileEntry : getFiles()) {
                    fileEntry.setSelected(false);
                }
            }
            if (gridView.getVisibility() == View.VISIBLE) {
                int[] layoutIds = {R.id.bgColorLayout1, R.id.bgColorLayout2, R.id.bgColorLayout3, R.id.bgColorLayout4};
                int[] imageIds = {R.id.folderImageView1, R.id.folderImageView2, R.id.folderImageView3, R.id.folderImageView4};
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    View child = gridView.getChildAt(i);
                    for (int slot = 0; slot < 4; slot++) {
                        LinearLayout layout = (LinearLayout) child.findViewById(layoutIds[slot]);
                        CustomImageViewForGridList imageView = (CustomImageViewForGridList) child
                                .findViewById(imageIds[slot]);
                        if ((Integer) layout.getTag() < files.size()) {
                            imageView.setSelectedToDraw(false);
                            layout.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }
            } else {
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    LinearLayout layout = (LinearLayout) child.findViewById(R.id.bgColorLayout);
                    ((CustomImageViewForGridList) child.findViewById(R.id.folderImageView))
                            .setSelectedToDraw(false);
                    layout.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }

    /**
     * Views are bound here because onActivityCreated and most other methods expect them to be
     * ready.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_m_fragment_storage, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Same flow as showMusic, using FileUtils.loadImages.
     */
    public void showImages(final Context context, final int storage) {

        if (storage == 1) {
            urlEditText.setText("All Images (Internal Storage) :");
        } else if (storage == 2) {
            urlEditText.setText("All Images (SD Card) :");
        } else if (storage == 3) {
            urlEditText.setText("All Images (USB Storage) :");
        }
        urlEditText.setSelection(urlEditText.length());

        new AsyncTask<Void, Void, Void>() {

            private ProgressDialog progressDialog;

            @Override
            protected Void doInBackground(Void... arg) {

                String internal = "loadFomInternal";
                String external = "loadFromExternal";
                String usb = "loadFromUsbStorage";

                if (storage == 1) {
                    setFileList(FileUtils.loadImages(context, internal));
                } else if (storage == 2) {
                    setFileList(FileUtils.loadImages(context, external));
                } else if (storage == 3) {
                    setFileList(FileUtils.loadImages(context, usb));
                } else {
                    return null;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                progressDialog.dismiss();
                refreshList(getFiles());
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setReady(false);
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getResources().getString(R.string.loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }.execute();
    }

    /**
     * With a null file and no entry selected, null reaches showExtractDialog.
     */
    protected void extract(java.io.File file) {
        // Without a given file, the first selected one is extracted.
        if (file == null) {
            for (FileEntry2 fileEntry : getFiles()) {
                if (fileEntry.isSelected()) {
                    file = fileEntry.getFile();
                    break;
                }
            }
        }
        showExtractDialog(file);
    }

    /**
     * Puts folders first, then files, each group ordered by label ignoring case. Empty labels are
     * first filled with the file name. The sort is an in-place swap sort with n squared
     * comparisons, and the result is written back into filesData. Example: labels "b", "A", "c"
     * give A, b, c.
     */
    public void sortByName(final Vector<FileEntry2> filesData) {

        Vector<FileEntry2> folders = new Vector<FileEntry2>();
        Vector<FileEntry2> files = new Vector<FileEntry2>();

        Iterator<FileEntry2> iterator = filesData.iterator();

        while (iterator.hasNext()) {

            FileEntry2 fileData = iterator.next();

            if (fileData.getLabel().equals("")) {
                fileData.setLabel(fileData.getFile().getName());
            }

            if (fileData.getFile().isDirectory()) {
                folders.add(fileData);
            } else {
                files.add(fileData);
            }
        }

        // For each slot i, any later entry with a smaller label is swapped into i, so slot i ends
        // with the smallest of the remaining labels.
        int lim1 = folders.size() - 1;
        for (int i = 0; i < lim1; i++) {

            int lim2 = folders.size();
            for (int j = i + 1; j < lim2; j++) {

                FileEntry2 firstFile = folders.get(i);
                FileEntry2 secondFile = folders.get(j);
                if (firstFile
                        .getLabel()
                        .compareToIgnoreCase(secondFile.getLabel()) > 0) {
                    folders.setElementAt(secondFile, i);
                    folders.setElementAt(firstFile, j);
                }
            }
        }

        lim1 = files.size() - 1;
        for (int i = 0; i < lim1; i++) {

            int lim2 = files.size();
            for (int j = i + 1; j < lim2; j++) {

                FileEntry2 firstFile = files.get(i);
                FileEntry2 secondFile = files.get(j);
                if (firstFile
                        .getLabel()
                        .compareToIgnoreCase(secondFile.getLabel()) > 0) {
                    files.setElementAt(secondFile, i);
                    files.setElementAt(firstFile, j);
                }
            }
        }

        filesData.clear();
        for (FileEntry2 f : folders) {
            filesData.add(f);
        }
        for (FileEntry2 f : files) {
            filesData.add(f);
        }
    }

    /**
     * On the SD card the folder is made as a document and any non-null result counts as success;
     * otherwise the navigator makes it in the current folder.
     */
    public boolean createFolder(String foldername) {
        if (sdCardMode) {
            java.io.File file = new java.io.File(navigator.getCurrentDir(), foldername);
            return DocumentFileUtils.getDocumentFile(getActivity(), file, true,
                    true) != null;
        } else {
            return navigator.createDirectory(foldername);
        }
    }

    /**
     * In a folder view it moves to the parent; in category and search views goneUp stays true
     * without moving. Leaving search results with search mode off only restores the category
     * label; otherwise the view is disabled and reloaded. goToParent returning false, for example
     * at the root, reloads nothing, and false is returned to the caller.
     */
    public boolean backButton() {
        boolean goneUp = true;
        if (!isCategoryView() && !("" + urlEditText.getText()).equals("Search Results :")) {
            goneUp = navigator.goToParent();
        }
        if (goneUp) {
            if (("" + urlEditText.getText()).equals("Search Results :") && !isSearchMode()) {
                urlEditText.setText(currentCategory);
                urlEditText.setSelection(urlEditText.length());
            } else {
                setEnabled(false);
                reloadCurrent();
            }
        }
        ((FileManagerHomeScreen) getActivity()).resetHeaders();
        return goneUp;
    }

    /**
     * Same flow as showMusic, using FileUtils.loadVideos.
     */
    public void showVideos(final Context context, final int storage) {

        if (storage == 1) {
            urlEditText.setText("All Videos (Internal Storage) :");
        } else if (storage == 2) {
            urlEditText.setText("All Videos (SD Card) :");
        } else if (storage == 3) {
            urlEditText.setText("All Videos (USB Storage) :");
        }
        urlEditText.setSelection(urlEditText.length());

        new AsyncTask<Void, Void, Void>() {

            private ProgressDialog progressDialog;

            @Override
            protected Void doInBackground(Void... arg) {

                String internal = "loadFomInternal";
                String external = "loadFromExternal";
                String usb = "loadFromUsbStorage";

                if (storage == 1) {
                    setFileList(FileUtils.loadVideos(context, internal));
                } else if (storage == 2) {
                    setFileList(FileUtils.loadVideos(context, external));
                } else if (storage == 3) {
                    setFileList(FileUtils.loadVideos(context, usb));
                } else {
                    return null;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                progressDialog.dismiss();
                refreshList(getFiles());
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setReady(false);
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getResources().getString(R.string.loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }.execute();
    }

    /**
     * Asks for the name of the folder to extract into, reusing the password layout with new header
     * and text. A name with a dot gets a default such as "photos Extracted" for "photos.zip"; a
     * name without a dot starts empty. OK needs a non-blank name not already present, creates the
     * folder, then starts extraction; a failed create shows an error and keeps the dialog open.
     */
    protected void showExtractDialog(final java.io.File file) {

        final Dialog dialog = new Dialog(getActivity(),
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.file_m_dialog_zip_password);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().getAttributes().dimAmount = 0.7f;

        final EditText nameEditText = (EditText) dialog
                .findViewById(R.id.zipPassword);
        final TextView header = (TextView) dialog
                .findViewById(R.id.dialogZipHeaderText);
        final TextView midText = (TextView) dialog
                .findViewById(R.id.dialogZipMidText);
        Button ok = (Button) dialog.findViewById(R.id.ok);
        Button cancle = (Button) dialog.findViewById(R.id.cancle);

        header.setText("New Folder");
        midText.setText(getResources().getString(R.string.enter_new_folder_name_to_extract));

        if (file.getName().lastIndexOf(".") != -1) {
            nameEditText
                    .setText(file.getName().substring(0, file.getName().lastIndexOf(".")) + " Extracted");
        }

        nameEditText.requestFocus();
        nameEditText.setSelection(("" + nameEditText.getText()).length());

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!("" + nameEditText.getText()).trim().equals("")) {
                    if (!fileExists(("" + nameEditText.getText()).trim())) {
                        if (createFolder(("" + nameEditText.getText())
                                .trim())) {
                            dialog.dismiss();
                            startUnzip(file, ("" + nameEditText.getText())
                                    .trim());
                        } else {
                            Toast.makeText(getActivity(), getResources()
                                            .getString(R.string.error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.already_exist),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Same as sortByName with the comparison reversed, so each group goes from Z to A, folders
     * still first.
     */
    protected void sortByNameDesc(final Vector<FileEntry2> filesData) {

        Vector<FileEntry2> folders = new Vector<FileEntry2>();
        Vector<FileEntry2> files = new Vector<FileEntry2>();

        Iterator<FileEntry2> iterator = filesData.iterator();

        while (iterator.hasNext()) {

            FileEntry2 fileData = iterator.next();

            if (fileData.getLabel().equals("")) {
                fileData.setLabel(fileData.getFile().getName());
            }

            if (fileData.getFile().isDirectory()) {
                folders.add(fileData);
            } else {
                files.add(fileData);
            }
        }

        int lim1 = folders.size() - 1;
        for (int i = 0; i < lim1; i++) {

            int lim2 = folders.size();
            for (int j = i + 1; j < lim2; j++) {

                FileEntry2 firstFile = folders.get(i);
                FileEntry2 secondFile = folders.get(j);
                if (firstFile
                        .getLabel()
                        .compareToIgnoreCase(secondFile.getLabel()) < 0) {
                    folders.setElementAt(secondFile, i);
                    folders.setElementAt(firstFile, j);
                }
            }
        }

        lim1 = files.size() - 1;
        for (int i = 0; i < lim1; i++) {

            int lim2 = files.size();
            for (int j = i + 1; j < lim2; j++) {

                FileEntry2 firstFile = files.get(i);
                FileEntry2 secondFile = files.get(j);
                if (firstFile
                        .getLabel()
                        .compareToIgnoreCase(secondFile.getLabel()) < 0) {
                    files.setElementAt(secondFile, i);
                    files.setElementAt(firstFile, j);
                }
            }
        }

        filesData.clear();
        for (FileEntry2 f : folders) {
            filesData.add(f);
        }
        for (FileEntry2 f : files) {
            filesData.add(f);
        }
    }

    /**
     * On the SD card the file is made as a document and a non-null result counts as success;
     * otherwise the navigator creates it.
     */
    public boolean createFile(String filename) {
        if (sdCardMode) {
            java.io.File file = new java.io.File(navigator.getCurrentDir(), filename);
            return DocumentFileUtils.getDocumentFile(getActivity(), file, false, true) != null;
        } else {
            return navigator.createFile(filename);
        }
    }

    /**
     * Moves the underline to the tab whose storage path the file's path contains, testing the
     * secondary path before the primary, then lists the file as the current folder.
     */
    public void navigateTo(java.io.File file) {
        if (file.getAbsolutePath().contains(FileUtils.getSecondaryStoragePath())) {
            ((FileManagerHomeScreen) getActivity()).updateTabUnderline(FileUtils
                    .getSecondaryStoragePath());
        } else if (file.getAbsolutePath()
                .contains(FileUtils.getPrimaryStoragePath())) {
            ((FileManagerHomeScreen) getActivity()).updateTabUnderline(FileUtils
                    .getPrimaryStoragePath());
        }

        navigator.setCurrentDir(file);
        refreshPath();
        refreshList(getFiles());
    }

    /**
     * Zips the selected entries into targetName in the current folder. A single selected .zip is
     * refused. The selection is first copied into ".tempDirForZipOp" in the current folder, its
     * paths are collected, the archive is written from that copy, and the temp folder is removed.
     * The cancel button calls cancelOperation with 4567, which deletes both the archive and the
     * temp folder.
     */
    public void compressSelected(final String targetName) {

        final Vector<java.io.File> selectedFiles = new Vector<java.io.File>();
        for (FileEntry2 fileEntry : getFiles()) {
            if (fileEntry.isSelected()) {
                selectedFiles.add(fileEntry.getFile());
            }
        }

        if (selectedFiles.size() == 1
                && selectedFiles.get(0).getName().trim().toLowerCase()
                .endsWith(".zip")) {
            Toast.makeText(getActivity(), getResources()
                            .getString(R.string.not_required),
                    Toast.LENGTH_SHORT).show();
        } else {

            zipEntries.clear();
            tempDir = "";
            zipTarget = "";
            totalBytes = 0;
            doneBytes = 0;
            cancelled = false;
            currentTask = null;
            progressView = null;

            currentTask = new AsyncTask<Void, Void, Boolean>() {

                Dialog progressDialog = null;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    setReady(false);
                    progressDialog = new Dialog(getActivity(),

                            android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                    progressDialog
                            .setContentView(R.layout.file_m_dialog_copy_progress);
                    progressDialog.getWindow().getAttributes().windowAnimations = R.style.dialog;
                    progressDialog.setCancelable(false);

                    LinearLayout subProgressLayout = (LinearLayout) progressDialog
                            .findViewById(R.id.copyLayout);

                    subProgressLayout.setVisibility(View.GONE);
                    ((TextView) progressDialog.findViewById(R.id.copyDHeader))
                            .setText("Compressing..");

                    progressView = (CustomCopyOrZipProgressView) progressDialog
                            .findViewById(R.id.customCopyProgressView1);
                    final LinearLayout cancle = (LinearLayout) progressDialog
                            .findViewById(R.id.cancleLayout);

                    progressView.start();
                    cancle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelOperation(progressDialog, 4567);
                        }
                    });

                    progressDialog.show();
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    // The files are copied to a temp folder first, then zipped.
                    totalBytes = calculateFilesSize(selectedFiles) * 2;

                    try {

                        // A temp folder left by an earlier run is removed first so its files
                        // cannot end up in this archive.
                        if (new java.io.File(navigator.getCurrentDir(), ".tempDirForZipOp")
                                .exists()) {
                            deleteRecursive(new java.io.File(navigator
                                    .getCurrentDir(), ".tempDirForZipOp"));
                        }

                        if (!createFolder(".tempDirForZipOp")) {
                            return false;
                        }

                        for (java.io.File file : selectedFiles) {

                            // isCancelled is AsyncTask's own flag, set by the cancel(true) call in
                            // cancelOperation; copyRecursive checks the shared cancelled flag
                            // instead.
                            if (isCancelled()) {
                                break;
                            }

                            copyRecursive(file, new java.io.File(navigator
                                    .getCurrentDir().getAbsolutePath()
                                    + java.io.File.separator
                                    + ".tempDirForZipOp", file.getName()));
                        }

                        tempDir = navigator.getCurrentDir().getAbsolutePath()
                                + java.io.File.separator + ".tempDirForZipOp";

                        // ".zip" is appended unless the name already contains ".zip" anywhere;
                        // zipExists builds the same name. Example: "photos" becomes "photos.zip".
                        zipTarget = navigator.getCurrentDir().getAbsolutePath()
                                + java.io.File.separator + targetName
                                + (targetName.contains(".zip") ? "" : ".zip");

                        if (!isCancelled()) {
                            collectZipEntries(new java.io.File(tempDir));
                        }

                        if (!isCancelled()) {
                            zipFiles(zipTarget);
                        }

                        // The temp folder is removed after zipping, in the error path, and again
                        // before returning true; deleteRecursive does nothing on a path that no
                        // longer exists.
                        deleteRecursive(new java.io.File(tempDir));

                    } catch (IOException e) {
                        deleteRecursive(new java.io.File(tempDir));

                        e.printStackTrace();
                        return false;
                    }

                    deleteRecursive(new java.io.File(tempDir));
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean ok) {

                    progressDialog.dismiss();

                    if (progressView != null) {
                        progressView.stop();
                        progressView = null;
                    }

                    Toast toast = !ok ? Toast.makeText(getActivity(), getResources()
                                    .getString(R.string.operation_failed),
                            Toast.LENGTH_SHORT) : Toast
                            .makeText(
                                    getActivity(),
                                    "Files compressed to "
                                            + zipTarget + ".",
                                    Toast.LENGTH_LONG);

                    toast.show();

                    ((FileManagerHomeScreen) getActivity()).resetHeaders();
                    refreshPath();
                    refreshList(getFiles());
                    totalBytes = 0;
                    doneBytes = 0;
                    cancelled = false;
                    currentTask = null;
                    zipEntries.clear();
                    zipTarget = "";
                    tempDir = "";
                }

            };
            currentTask.execute();

        }
    }

    /**
     * Keeps folders in their incoming order, then sorts files by the text from their last dot,
     * ignoring case. A name without a dot counts as ".", which sorts before any real extension.
     * Example: "b.txt", "a", "c.jpg" give a, c.jpg, b.txt.
     */
    protected void sortByExtension(final Vector<FileEntry2> filesData) {

        Vector<FileEntry2> folders = new Vector<FileEntry2>();
        Vector<FileEntry2> files = new Vector<FileEntry2>();

        Iterator<FileEntry2> iterator = filesData.iterator();

        while (iterator.hasNext()) {

            FileEntry2 fileData = iterator.next();

            if (fileData.getLabel().equals("")) {
                fileData.setLabel(fileData.getFile().getName());
            }

            if (fileData.getFile().isDirectory()) {
                folders.add(fileData);
            } else {
                files.add(fileData);
            }
        }

        filesData.clear();
        for (FileEntry2 f : folders) {
            filesData.add(f);
        }

        int lim1 = files.size() - 1;
        for (int i = 0; i < lim1; i++) {

            int lim2 = files.size();
            for (int j = i + 1; j < lim2; j++) {

                FileEntry2 firstFile = files.get(i);
                FileEntry2 secondFile = files.get(j);

                String firstExt = ".";
                int firstIndex = firstFile.getLabel().lastIndexOf(".");
                if (firstIndex != -1) {
                    firstExt = firstFile.getLabel().substring(firstIndex);
                }

                String secondExt = ".";
                int secondIndex = secondFile.getLabel().lastIndexOf(".");
                if (secondIndex != -1) {
                    secondExt = secondFile.getLabel().substring(secondIndex);
                }

                if (firstExt.compareToIgnoreCase(secondExt) > 0) {
                    files.setElementAt(secondFile, i);
                    files.setElementAt(firstFile, j);
                }
            }
        }

        for (FileEntry2 f : files) {
            filesData.add(f);
        }
    }

    /**
     * Orders each group by size, smallest first, folders before files. A size of 0 is treated as
     * not yet known and computed, recursively for folders, then stored in the entry for later
     * sorts. Large trees make this slow, which is why refreshList calls it off the UI thread.
     */
    protected void sortBySizeAsc(final Vector<FileEntry2> filesData) {

        Vector<FileEntry2> folders = new Vector<FileEntry2>();
        Vector<FileEntry2> files = new Vector<FileEntry2>();

        Iterator<FileEntry2> iterator = filesData.iterator();

        while (iterator.hasNext()) {

            FileEntry2 fileData = iterator.next();

            if (fileData.getFile().isDirectory()) {
                if (fileData.getSize() == 0) {
                    fileData.setSize(calculateSize(fileData.getFile()));
                }
                folders.add(fileData);
            } else {
                if (fileData.getSize() == 0) {
                    fileData.setSize(fileData.getFile().length());
                }
                files.add(fileData);
            }
        }

        int lim1 = folders.size() - 1;
        for (int i = 0; i < lim1; i++) {

            int lim2 = folders.size();
            for (int j = i + 1; j < lim2; j++) {

                FileEntry2 firstFile = folders.get(i);
                FileEntry2 secondFile = folders.get(j);
                if (firstFile.getSize() > secondFile.getSize()) {
                    folders.setElementAt(secondFile, i);
                    folders.setElementAt(firstFile, j);
                }
            }
        }

        lim1 = files.size() - 1;
        for (int i = 0; i < lim1; i++) {

            int lim2 = files.size();
            for (int j = i + 1; j < lim2; j++) {

                FileEntry2 firstFile = files.get(i);
                FileEntry2 secondFile = files.get(j);
                if (firstFile.getSize() > secondFile.getSize()) {
                    files.setElementAt(secondFile, i);
                    files.setElementAt(firstFile, j);
                }
            }
        }

        filesData.clear();
        for (FileEntry2 f : folders) {
            filesData.add(f);
        }
        for (FileEntry2 f : files) {
            filesData.add(f);
        }
    }

    /**
     * Moves every selected entry into folderName under the current folder. Off the SD card each
     * entry is renamed on its own. On the SD card each is copied, and the originals are deleted
     * only when every copy worked. Any failure makes the result false; entries after a failure are
     * still tried.
     */
    public boolean moveSelectedInto(String folderName) {
        java.io.File folder = new java.io.File(navigator.getCurrentDir(), folderName);
        boolean status = true;
        // Same reset as in transferFiles: a cancel before this move must not stop its copies.
        cancelled = false;
        for (FileEntry2 fileEntry : getFiles()) {
            if (fileEntry.isSelected()) {
                java.io.File target = new java.io.File(folder, fileEntry.getFile().getName());
                if (sdCardMode) {
                    try {
                        copyRecursive(fileEntry.getFile(), target);
                        continue;
                    } catch (Exception e) {
                        // counted as a failure below
                    }
                } else if (fileEntry.getFile().renameTo(target)) {
                    continue;
                }
                status = false;
            }
        }
        // On the SD card the originals are removed only after every copy succeeded.
        if (sdCardMode && status) {
            for (FileEntry2 fileEntry : getFiles()) {
                if (fileEntry.isSelected()) {
                    deleteRecursive(fileEntry.getFile());
                }
            }
        }
        return status;
    }

    public void setCurrentCategory(String category) {
        currentCategory = category;
    }

    /**
     * Same as sortBySizeAsc with the comparison reversed, so the largest entries come first in
     * each group.
     */
    public void sortBySizeDesc(final Vector<FileEntry2> filesData) {

        Vector<FileEntry2> folders = new Vector<FileEntry2>();
        Vector<FileEntry2> files = new Vector<FileEntry2>();

        Iterator<FileEntry2> iterator = filesData.iterator();

        while (iterator.hasNext()) {

            FileEntry2 fileData = iterator.next();

            if (fileData.getFile().isDirectory()) {
                if (fileData.getSize() == 0) {
                    fileData.setSize(calculateSize(fileData.getFile()));
                }
                folders.add(fileData);
            } else {
                if (fileData.getSize() == 0) {
                    fileData.setSize(fileData.getFile().length());
                }
                files.add(fileData);
            }
        }

        int lim1 = folders.size() - 1;
        for (int i = 0; i < lim1; i++) {

            int lim2 = folders.size();
            for (int j = i + 1; j < lim2; j++) {

                FileEntry2 firstFile = folders.get(i);
                FileEntry2 secondFile = folders.get(j);
                if (firstFile.getSize() < secondFile.getSize()) {
                    folders.setElementAt(secondFile, i);
                    folders.setElementAt(firstFile, j);
                }
            }
        }

        lim1 = files.size() - 1;
        for (int i = 0; i < lim1; i++) {

            int lim2 = files.size();
            for (int j = i + 1; j < lim2; j++) {

                FileEntry2 firstFile = files.get(i);
                FileEntry2 secondFile = files.get(j);
                if (firstFile.getSize() < secondFile.getSize()) {
                    files.setElementAt(secondFile, i);
                    files.setElementAt(firstFile, j);
                }
            }
        }

        filesData.clear();
        for (FileEntry2 f : folders) {
            filesData.add(f);
        }
        for (FileEntry2 f : files) {
            filesData.add(f);
        }
    }

    /**
     * Shows the current folder's path and reloads its entries through setFileList. It does not
     * sort or bind; callers follow it with refreshList.
     */
    public void refreshPath() {
        java.io.File newPath = navigator.getCurrentDir();
        if (newPath != null) {
            urlEditText.setText(newPath.getAbsolutePath());
            urlEditText.setSelection(urlEditText.length());
        }
        setFileList(navigator.listEntries());
    }

    /**
     * Orders each group newest first by last-modified time, folders before files. A time of 0 is
     * treated as unknown and read from the file, then stored in the entry.
     */
    public void sortByDateDesc(final Vector<FileEntry2> filesData) {

        Vector<FileEntry2> folders = new Vector<FileEntry2>();
        Vector<FileEntry2> files = new Vector<FileEntry2>();

        Iterator<FileEntry2> iterator = filesData.iterator();

        while (iterator.hasNext()) {

            FileEntry2 fileData = iterator.next();

            if (fileData.getLastModified() == 0) {
                fileData.setLastModified(fileData.getFile().lastModified());
            }

            if (fileData.getFile().isDirectory()) {
                folders.add(fileData);
            } else {
                files.add(fileData);
            }
        }

        int lim1 = folders.size() - 1;
        for (int i = 0; i < lim1; i++) {

            int lim2 = folders.size();
            for (int j = i + 1; j < lim2; j++) {

                FileEntry2 firstFile = folders.get(i);
                FileEntry2 secondFile = folders.get(j);
                if (firstFile.getLastModified() < secondFile.getLastModified()) {
                    folders.setElementAt(secondFile, i);
                    folders.setElementAt(firstFile, j);
                }
            }
        }

        lim1 = files.size() - 1;
        for (int i = 0; i < lim1; i++) {

            int lim2 = files.size();
            for (int j = i + 1; j < lim2; j++) {

                FileEntry2 firstFile = files.get(i);
                FileEntry2 secondFile = files.get(j);
                if (firstFile.getLastModified() < secondFile.getLastModified()) {
                    files.setElementAt(secondFile, i);
                    files.setElementAt(firstFile, j);
                }
            }
        }

        filesData.clear();
        for (FileEntry2 f : folders) {
            filesData.add(f);
        }
        for (FileEntry2 f : files) {
            filesData.add(f);
        }
    }

    /**
     * Builds the archive name the same way compressSelected does, so the answer matches the file a
     * compress would write.
     */
    public boolean zipExists(String filename) {
        String target = navigator.getCurrentDir().getAbsolutePath()
                + java.io.File.separator + filename
                + (filename.contains(".zip") ? "" : ".zip");
        if (new java.io.File(target).exists()) {
            return true;
        }
        return false;
    }

    /**
     * Same sum as calculateFilesSize, but over FileEntry wrappers; transferFiles uses it for its
     * total.
     */
    protected long calculateSize(Vector<FileEntry> filesData) {
        long totalSize = 0;

        for (FileEntry fileData : filesData) {
            totalSize += fileData.getFile().isDirectory() ? calculateSize(fileData
                    .getFile()) : fileData.getFile().length();
        }

        return totalSize;
    }

    public boolean fileExists(String filename) {
        String target = navigator.getCurrentDir().getAbsolutePath()
                + java.io.File.separator + filename;
        if (new java.io.File(target).exists()) {
            return true;
        }
        return false;
    }

    protected long calculateFilesSize(Vector<java.io.File> selectedFiles) {
        long totalSize = 0;

        for (java.io.File file : selectedFiles) {
            totalSize += file.isDirectory() ? calculateSize(file) : file.length();
        }

        return totalSize;
    }

    /**
     * With the hidden-files preference on, the given vector becomes the list itself. Otherwise
     * this fragment's vector is cleared and refilled with entries whose trimmed name does not
     * start with a dot. Several callers run it on background threads.
     */
    public void setFileList(Vector<FileEntry2> files) {
        if (PreferenceStore.getBoolean("hiddenFilesKey", getActivity())) {
            this.files = files;
        } else {
            this.files.clear();
            for (FileEntry2 fileEntry : files) {
                if (!fileEntry.getFile().getName().trim().startsWith(".")) {
                    this.files.add(fileEntry);
                }
            }
        }
    }

    /**
     * Set-up order matters: screen width first for the adapters and slot maths, then the navigator
     * from the "memoryPath" argument, then the first listing, then the touch and click listeners,
     * and the SD-card check last so its dialog opens over a ready list.
     */
    @Override
    @SuppressLint("NewApi")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        WindowManager windowManager = (WindowManager) getActivity()
                .getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;

        urlEditText.setMovementMethod(new ScrollingMovementMethod());

        RoundedBorderDrawable border = new RoundedBorderDrawable(
                Color.WHITE, 0x60000000, 1002);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            urlLayout.setBackgroundDrawable(border);
        } else {
            urlLayout.setBackground(border);
        }

        rootFolder = (java.io.File) getArguments().getSerializable("memoryPath");
        navigator = new FileNavigator(rootFolder, getContext());

        refreshPath();
        refreshList(getFiles());

        // The empty view consumes its touches so swipes still change tab when the folder has no
        // entries.
        emptyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleSwipe(event);
                return true;
            }
        });

        // Returns false so the grid still scrolls and receives its own clicks; the x position is
        // stored first so the click handler can find the slot.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = (int) event.getX();
                updateVisibleRect(event, "grid");
                handleSwipe(event);
                return false;
            }
        });

        // position is the grid row; the entry index is row times four plus the slot from touchX.
        // Example: row 2 tapped in the third quarter of the width gives entry 10.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (!suppressClicks) {
                    int width = screenWidth / 4;
                    LinearLayout layout = null;
                    CustomImageViewForGridList imageView = null;
                    switch (touchX / width) {
                        case 0:
                            layout = (LinearLayout) v.findViewById(R.id.bgColorLayout1);
                            imageView = (CustomImageViewForGridList) v
                                    .findViewById(R.id.folderImageView1);
                            onGridItemClicked(layout, imageView, position * 4);
                            break;
                        case 1:
                            layout = (LinearLayout) v.findViewById(R.id.bgColorLayout2);
                            imageView = (CustomImageViewForGridList) v
                                    .findViewById(R.id.folderImageView2);
                            onGridItemClicked(layout, imageView, position * 4 + 1);
                            break;
                        case 2:
                            layout = (LinearLayout) v.findViewById(R.id.bgColorLayout3);
                            imageView = (CustomImageViewForGridList) v
                                    .findViewById(R.id.folderImageView3);
                            onGridItemClicked(layout, imageView, position * 4 + 2);
                            break;
                        case 3:
                            layout = (LinearLayout) v.findViewById(R.id.bgColorLayout4);
                            imageView = (CustomImageViewForGridList) v
                                    .findViewById(R.id.folderImageView4);
                            onGridItemClicked(layout, imageView, position * 4 + 3);
                            break;
                    }
                }
            }
        });

        // Uses the same row and slot formula in one expression. Returning true consumes the long
        // press so no click follows.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                int width = screenWidth / 4;
                handleItemClick("grid", position * 4 + touchX / width, v);
                return true;
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                updateVisibleRect(event, "list");
                touchX = (int) event.getX();
                handleSwipe(event);
                return false;
            }
        });

        // A click right after a swipe is dropped through suppressClicks.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (!suppressClicks) {
                    handleListItemClick("list", v, position);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                handleItemClick("list", position, v);
                return true;
            }
        });

        checkSdCardPermission();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    /**
     * Searches the current view for names containing key. Re-entry is blocked until the search
     * ends. First the base list is reloaded on the calling thread, from the loader for
     * currentCategory or from the current folder, and the label switches to "Search Results :".
     * Then the base entries and everything inside any folder among them are searched on a
     * background task, and the results replace the list.
     */
    public void searchForThat(final String key) {
        if (isSearchEnabled()) {
            setSearchEnabled(false);

            int currentTab = ((FileManagerHomeScreen) getActivity()).getCurrentTab();
            String storage = "";
            // The home screen's tab number picks the storage key the category loaders expect;
            // other tabs pass "".
            if (currentTab == 1) {
                storage = "loadFomInternal";
            } else if (currentTab == 2) {
                storage = "loadFromExternal";
            } else if (currentTab == 3) {
                storage = "loadFromUsbStorage";
            }

            if (currentCategory
                    .equals("All Music (Internal Storage) :") ||
                    currentCategory.equals("All Music (SD Card) :") ||
                    currentCategory.equals("All Music (USB Storage) :")) {
                setFileList(FileUtils.loadMusic(getActivity(), storage));
            } else if (currentCategory.equals("All Images (Internal Storage) :") ||
                    currentCategory.equals("All Images (SD Card) :") ||
                    currentCategory.equals("All Images (USB Storage) :")) {
                setFileList(FileUtils.loadImages(getActivity(), storage));
            } else if (currentCategory.equals("All Videos (Internal Storage) :") ||
                    currentCategory.equals("All Videos (SD Card) :") ||
                    currentCategory.equals("All Videos (USB Storage) :")) {
                setFileList(FileUtils.loadVideos(getActivity(), storage));
            } else if (currentCategory.equals("All Documents (Internal Storage) :") ||
                    currentCategory.equals("All Documents (SD Card) :") ||
                    currentCategory.equals("All Documents (USB Storage) :")) {
                loadStorage(getActivity(), documentsFolder);
            } else {
                refreshPath();
            }

            setSearchResultsText();

            // The base entries are copied into an array on the calling thread, because setFileList
            // in the background task clears or replaces files while the search runs.
            final java.io.File[] fileArray = new java.io.File[getFiles().size()];
            for (int i = 0; i < getFiles().size(); i++) {
                fileArray[i] = getFiles().get(i).getFile();
            }

            final Vector<FileEntry2> results = new Vector<FileEntry2>();
            new AsyncTask<Void, Void, Void>() {

                ProgressDialog progressDialog;

                @Override
                protected Void doInBackground(Void... params) {
                    searchFiles(fileArray, key, results);
                    setFileList(results);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    progressDialog.dismiss();
                    refreshList(getFiles());
                    // Searching is allowed again only after the results have been handed to
                    // refreshList.
                    setSearchEnabled(true);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    setReady(false);
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getResources().getString(R.string.searching));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }.execute();
        }
    }
}
