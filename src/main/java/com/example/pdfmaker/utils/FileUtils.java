package com.example.pdfmaker.utils;

import android.content.Context;

import java.io.File;

/**
 * The app's own small file helpers (the blankj FileUtils is a different class).
 */
public class FileUtils {

    /**
     * Size in bytes; 0 for a missing file or an empty path.
     */
    public static long getFileLength(String filePath) {
        if (Utility.isNullOrEmpty(filePath)) {
            return 0;
        }
        return new File(filePath).length();
    }

    public static boolean isFileExists(String filePath) {
        if (Utility.isNullOrEmpty(filePath)) {
            return false;
        }
        return new File(filePath).exists();
    }

    public static boolean delete(String filePath) {
        if (Utility.isNullOrEmpty(filePath)) {
            return false;
        }
        return delete(new File(filePath));
    }

    /**
     * Deletes a file, or a folder with everything in it. A missing file counts as deleted.
     */
    public static boolean delete(File file) {
        if (file == null) {
            return false;
        }
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Copies a raw resource into a file, replacing it. Returns false when the copy fails.
     */
    public static boolean copyRawFileToSdcard(Context context, int rawId, String filePath) {
        try {
            return Utility.copyFile(context.getResources().openRawResource(rawId), new File(filePath));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Folder for the XLog files: "log" under the app's external files folder, or under its
     * internal files folder when external storage is not available.
     */
    public static String getLogPathDir(Context context) {
        File dir = context.getExternalFilesDir("log");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "log");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
