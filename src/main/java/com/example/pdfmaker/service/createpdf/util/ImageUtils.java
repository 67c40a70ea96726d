package com.example.pdfmaker.service.createpdf.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

/**
 * Image helpers.
 */
public class ImageUtils {

    /**
     * The file system path behind a uri: the path of a file:// uri, or the data column of a
     * content:// uri (documents of the media and external storage providers included). Null when
     * the uri has no file behind it.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        // A document id splits on ':' into a root and a rest: "primary:DCIM/scan.jpg" becomes the
        // external storage folder plus "/DCIM/scan.jpg".
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                if (split.length > 1 && "image".equals(split[0])) {
                    // For "image:42" the row with id 42 under the external images table is
                    // queried.
                    Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(split[1]));
                    return getDataColumn(context, contentUri);
                }
                return null;
            }
        }
        // Content uris that are not documents, and documents from any other provider, are queried
        // as they are.
        return getDataColumn(context, uri);
    }

    private static String getDataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is read, and a missing DATA column throws.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            // A throw from the query or the column lookup gives null.
            e.printStackTrace();
        } finally {
            // The cursor is closed on every exit, including the return inside the try.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The rotation recorded in the image's EXIF orientation: 0, 90, 180 or 270. 0 when the file
     * has none or cannot be read.
     */
    public static int readPictureDegree(String path) {
        if (path == null) {
            return 0;
        }
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // A file without the tag reads as normal, so it gives 0.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Flipped and transposed orientations also give 0.
                default:
                    return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
