/*
 * getImages runs queryImages on an xUtils background task, then posts the outcome back through
 * x.task().post, calling onSuccess or onError and then onFinished. queryImages walks one
 * MediaStore cursor sorted newest first and adds each image to an overall folder and to its
 * album's folder. Albums keep the order in which their first image appears. The singleton keeps no
 * fields besides its own instance.
 */
package com.example.pdfmaker.service;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.example.pdfmaker.R;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.ImageFolder;

import org.xutils.common.Callback;
import org.xutils.x;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's images from MediaStore and groups them by album.
 */
public class GalleryService {
    private static GalleryService instance;

    /**
     * Lazy singleton; synchronized so that two first callers still create only one instance.
     */
    public static synchronized GalleryService getInstance() {
        if (instance == null) {
            instance = new GalleryService();
        }
        return instance;
    }

    /**
     * Queries off the main thread and answers on it. The first folder holds every image (named
     * "all photos"), followed by one folder per album, newest images first.
     */
    public void getImages(final Context context, final Callback.CommonCallback<List<ImageFolder>> callback) {
        // The background task keeps only the application context, not the caller's context, which
        // may be an Activity that ends before the query does.
        final Context appCtx = context.getApplicationContext();
        x.task().run(new Runnable() {
            @Override
            public void run() {
                List<ImageFolder> folders = null;
                Throwable error = null;
                // Throwable is caught so that even errors reach the caller's onError instead of
                // being lost on the worker thread.
                try {
                    folders = queryImages(appCtx);
                } catch (Throwable e) {
                    error = e;
                }
                // Copied into final locals so the posted Runnable can read them.
                final List<ImageFolder> result = folders;
                final Throwable ex = error;
                x.task().post(new Runnable() {
                    @Override
                    public void run() {
                        if (ex == null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(ex, false);
                        }
                        // Called after either outcome.
                        callback.onFinished();
                    }
                });
            }
        });
    }

    private List<ImageFolder> queryImages(Context context) throws IOException {
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED
        };
        // Images are added in cursor order, so every folder's list is also sorted newest
        // modification first.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // A null cursor becomes an IOException, which getImages hands to onError.
        if (cursor == null) {
            throw new IOException("MediaStore images could not be queried");
        }

        ImageFolder allFolder = new ImageFolder();
        allFolder.name = context.getString(R.string.all_photos);
        allFolder.imageFileList = new ArrayList<>();
        Map<String, ImageFolder> albums = new LinkedHashMap<>();
        try {
            // A missing column throws here; the finally block still closes the cursor, and the
            // error reaches onError.
            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int bucketIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int addedIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
            int modifiedIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataIndex);
                // Rows without a path are skipped, so every ImageFile has a non-empty imagePath.
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                File file = new File(path);
                ImageFile imageFile = new ImageFile();
                imageFile.ablumImageId = String.valueOf(cursor.getLong(idIndex));
                imageFile.imagePath = path;
                String displayName = cursor.getString(nameIndex);
                // Falls back to the file name, for example "/storage/x/IMG_1.jpg" gives
                // "IMG_1.jpg".
                imageFile.displayName = TextUtils.isEmpty(displayName) ? file.getName() : displayName;
                // MediaStore keeps seconds; ImageFile keeps milliseconds.
                imageFile.createTime = cursor.getLong(addedIndex) * 1000L;
                // A value of 1700000000 s becomes 1700000000000 ms; a zero falls back to
                // File.lastModified, which is already in milliseconds.
                imageFile.lastModified = cursor.getLong(modifiedIndex) * 1000L;
                if (imageFile.lastModified == 0) {
                    imageFile.lastModified = file.lastModified();
                }

                String bucket = cursor.getString(bucketIndex);
                // An empty bucket uses the parent directory's name, so ".../Screenshots/a.png"
                // goes to "Screenshots". A file with no parent goes to an album named "".
                if (TextUtils.isEmpty(bucket)) {
                    File parent = file.getParentFile();
                    bucket = parent != null ? parent.getName() : "";
                }
                // Albums are keyed by name alone, so two directories with the same bucket name
                // share one folder.
                ImageFolder folder = albums.get(bucket);
                if (folder == null) {
                    folder = new ImageFolder();
                    folder.name = bucket;
                    folder.imageFileList = new ArrayList<>();
                    albums.put(bucket, folder);
                }
                // The same ImageFile object sits in both lists, so a change made through one list
                // is seen through the other.
                folder.imageFileList.add(imageFile);
                allFolder.imageFileList.add(imageFile);
            }
        } finally {
            // Closed even when a column lookup throws.
            cursor.close();
        }

        List<ImageFolder> folders = new ArrayList<>();
        // The overall folder comes first even when it is empty, so no images gives a list holding
        // one empty folder.
        folders.add(allFolder);
        // LinkedHashMap order puts the album holding the newest image first.
        folders.addAll(albums.values());
        return folders;
    }
}
