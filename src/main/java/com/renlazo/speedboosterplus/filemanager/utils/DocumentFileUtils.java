package com.renlazo.speedboosterplus.filemanager.utils;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;

/**
 * File operations through the Storage Access Framework for volumes that java.io cannot write,
 * such as the SD card. They use the tree Uri saved in the pref "keyUriExtSdCard". A file on the
 * primary storage is handled through java.io, so the same calls also work there.
 */
public class DocumentFileUtils {

    private static final String KEY_TREE_URI = "keyUriExtSdCard";

    /**
     * True when treeUri is a write grant for the whole volume that holds the file, that is, the
     * tree is the volume root ("<volume name>:") and not a folder inside it.
     */
    public static boolean checkTreeUriAccess(Context context, File file, String treeUri) {
        String root = getVolumeRoot(context, file);
        if (root == null) {
            return false;
        }
        Uri uri = Uri.parse(treeUri);
        if (!DocumentsContract.getTreeDocumentId(uri).equals(new File(root).getName() + ":")) {
            return false;
        }
        DocumentFile tree = DocumentFile.fromTreeUri(context, uri);
        return tree != null && tree.canWrite();
    }

    /**
     * The document for the file. With create set, missing folders on the way are created, and
     * the last part is created as a folder (isDirectory) or as a file. Returns null when the file
     * is missing and not created, or when the saved tree does not grant its volume.
     */
    public static DocumentFile getDocumentFile(Context context, File file, boolean isDirectory,
                                               boolean create) {
        String root = getVolumeRoot(context, file);
        if (root == null) {
            if (create && !file.exists()) {
                if (isDirectory) {
                    file.mkdirs();
                } else {
                    File parent = file.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return file.exists() ? DocumentFile.fromFile(file) : null;
        }

        String treeUri = PreferenceStore.getString(KEY_TREE_URI, context);
        if (treeUri.equals("") || !checkTreeUriAccess(context, file, treeUri)) {
            return null;
        }
        DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
        // Walks from the volume root down to the file, one path part at a time.
        String[] parts = file.getAbsolutePath().substring(root.length()).split(File.separator);
        for (int i = 0; i < parts.length && document != null; i++) {
            if (parts[i].length() == 0) {
                continue;
            }
            DocumentFile next = document.findFile(parts[i]);
            if (next == null && create) {
                if (i < parts.length - 1 || isDirectory) {
                    next = document.createDirectory(parts[i]);
                } else {
                    String mimeType = FileUtils.getMimeType(parts[i]);
                    if (mimeType == null) {
                        mimeType = "application/octet-stream";
                    }
                    next = document.createFile(mimeType, parts[i]);
                }
            }
            document = next;
        }
        return document;
    }

    /**
     * Creates the folder and any missing parents.
     */
    public static boolean mkdirs(Context context, File dir) {
        return getDocumentFile(context, dir, true, true) != null;
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean deleteFile(Context context, File file) {
        DocumentFile document = getDocumentFile(context, file, file.isDirectory(), false);
        return document != null && document.delete();
    }

    /**
     * Renames within the same folder: only the name of "to" is used.
     */
    public static boolean rename(Context context, File from, File to) {
        DocumentFile document = getDocumentFile(context, from, from.isDirectory(), false);
        return document != null && document.renameTo(to.getName());
    }

    /**
     * The root of the removable volume that holds the file, or null when it is on the primary
     * storage.
     */
    private static String getVolumeRoot(Context context, File file) {
        String path = file.getAbsolutePath();
        for (String root : ExtStorageUtils.getExtSdCardRoots(context)) {
            if (path.equals(root) || path.startsWith(root + File.separator)) {
                return root;
            }
        }
        return null;
    }
}
