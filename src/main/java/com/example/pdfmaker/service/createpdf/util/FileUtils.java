package com.example.pdfmaker.service.createpdf.util;

import android.app.Activity;
import android.net.Uri;

/**
 * File helpers for an Activity.
 */
public class FileUtils {
    private final Activity mContext;

    public FileUtils(Activity context) {
        mContext = context;
    }

    /**
     * The file system path behind a file:// or content:// uri, or null when it has none.
     */
    public String getUriRealPath(Uri uri) {
        return ImageUtils.getPath(mContext, uri);
    }

    /**
     * The last segment of a path, with its extension: "/a/b/scan.jpg" gives "scan.jpg".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int index = path.lastIndexOf('/');
        return index >= 0 ? path.substring(index + 1) : path;
    }
}
