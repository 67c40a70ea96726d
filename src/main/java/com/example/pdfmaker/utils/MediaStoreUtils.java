/*
 * Copies image files into a gallery folder under the public DCIM directory, registers them with
 * the Android media store, removes them again, and reads a video's duration. syncGalley is the
 * entry point: on Android 10 and later it streams each comma-separated path into a new media store
 * row placed in DCIM by relative path, and on older versions it hands the paths to recursionSync,
 * which handles one file at a time and waits for a scan callback whenever an old copy must be
 * removed first. Both branches count successes and, unless bAutoSync is set, may end with a single
 * success or error toast. The private insert helpers build their ContentValues on top of
 * initCommonContentValues.
 */
package com.example.pdfmaker.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.example.pdfmaker.R;
import com.example.pdfmaker.vo.ImageFile;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Date;

public class MediaStoreUtils {

    /**
     * 删除相册文件，并更新媒体库
     * @param context
     * @param imageFile
     */
    public static void deleteFromMediaStore(Context context, ImageFile imageFile) {
        // imagePath may hold several paths joined by commas, each handled in turn; because the
        // loop sits inside the try, an exception on one path skips all the paths after it.
        try {
            String[] arrayFilesPath = imageFile.imagePath.split("[,]");
            File dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            for (String filePath : arrayFilesPath) {
                // The DCIM copy is found by the name Utility.getLastFileName returns for the
                // source path, placed in the gallery folder under DCIM.
                String dcimImagePath = dcimPath.getAbsolutePath() + File.separator + "AltaScanner" + File.separator + Utility.getLastFileName(filePath, true);
                // Both the source file and its DCIM copy are deleted, then both paths are scanned
                // so the gallery drops entries for files that are gone.
                FileUtils.delete(filePath);
                FileUtils.delete(dcimImagePath);

                // Refresh Gallery
                MediaScannerConnection.scanFile(context, new String[]{filePath, dcimImagePath}, new String[]{"image/jpeg", "image/jpeg"},
                        new MediaScannerConnection.OnScanCompletedListener() {
                            // The scan runs asynchronously and nothing here waits for it, so this
                            // method returns before the gallery is refreshed.
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //删除相册文件，并更新媒体库
    public static void deleteFromMediaStore(final Context context, String filePath, final MediaScannerConnection.OnScanCompletedListener callback) {
        // The file is deleted, its row is removed by matching the DATA column, and callback fires
        // from scan completion; recursionSync relies on this callback to copy the new file only
        // after the old copy is gone. If anything throws before scanFile, callback is never
        // called.
        try {
            FileUtils.delete(filePath);

            //delete from media store
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // The row is matched on the exact absolute path string, so a path spelled differently
            // (for example with a doubled separator) removes nothing.
            resolver.delete(uri, MediaStore.Images.Media.DATA + "=?", new String[]{filePath});

            // notify the caller once the scan has finished
            MediaScannerConnection.scanFile(context, new String[]{filePath}, new String[]{"image/jpeg"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            // callback is dereferenced without a check, so callers must pass a
                            // non-null listener.
                            callback.onScanCompleted(path, uri);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取视频总时长
     *
     * @param strVideoPath
     * @return
     */
    public static long getVideoTime(String strVideoPath) {

        // Stays 0 when setDataSource or extraction throws; otherwise it holds the duration string
        // from METADATA_KEY_DURATION, which is in milliseconds, converted by Utility.getSafeLong.
        long textTime = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(strVideoPath);
            textTime = Utility.getSafeLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            Log.e("TAG", "MediaMetadataRetriever exception " + e);
        } finally {
            try {
                // release runs in finally so the retriever's native resources are freed on failure
                // too; errors from release are ignored.
                mmr.release();
            } catch (Exception ex) {
            }
        }

        return textTime;
    }


    /**
     * Media store DATE_ADDED and DATE_MODIFIED are in seconds while currentTime is in
     * milliseconds, hence the division: 5000 ms is stored as 5. SIZE is read from the file when
     * this runs, so the file must already be fully written.
     */
    private static ContentValues initCommonContentValues(String filePath, long currentTime) {

        // Create common content values
        ContentValues cv = new ContentValues();
        File file = new File(filePath);
        cv.put(MediaStore.MediaColumns.TITLE, file.getName());
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        cv.put(MediaStore.MediaColumns.DATE_MODIFIED, currentTime / 1000); // image will be a the top
        cv.put(MediaStore.MediaColumns.DATE_ADDED, currentTime / 1000); // image will be a the top
        cv.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath()); // Set a path
        cv.put(MediaStore.MediaColumns.SIZE, file.length());

        return cv;
    }

    private static boolean insertImageToMediaStore(Context context, String filePath,
                                                   long currentTime, int width, int height) {

        ContentValues cv = initCommonContentValues(filePath, currentTime);
        // DATE_TAKEN keeps milliseconds; the two lines after it write the same seconds values
        // already put by initCommonContentValues.
        cv.put(MediaStore.Images.Media.DATE_TAKEN, currentTime); // Throws the image at the top capturing time
        cv.put(MediaStore.Images.Media.DATE_ADDED, currentTime / 1000); // image will be a the top
        cv.put(MediaStore.Images.Media.DATE_MODIFIED, currentTime / 1000); // image will be a the top
        cv.put(MediaStore.Images.ImageColumns.ORIENTATION, 0); // orientation
        if (Build.VERSION.SDK_INT > 16) {
            // Width and height are added only when positive, so callers passing 0, as syncOneFile
            // does, leave them unset.
            if (width > 0) {
                cv.put(MediaStore.Images.ImageColumns.WIDTH, width); // Image width
            }
            if (height > 0) {
                cv.put(MediaStore.Images.ImageColumns.HEIGHT, height); // Image height
            }
        }
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg" /* mimeType */); // mime type

        // Success means only that insert returned a row Uri.
        return context.getApplicationContext().getContentResolver().
                insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) != null;
    }

    private static boolean insertVideoToMediaStore(Context context, String filePath,
                                                   long currentTime, int width, int height, long lVideoDuration) {

        ContentValues cv = initCommonContentValues(filePath, currentTime);
        cv.put(MediaStore.Video.Media.DATE_TAKEN, currentTime); // Throws the image at the top capturing time
        cv.put(MediaStore.Video.Media.DATE_ADDED, currentTime / 1000); // image will be a the top
        cv.put(MediaStore.Video.Media.DATE_MODIFIED, currentTime / 1000); // image will be a the top
        // Duration is stored only when positive, so a 0 from getVideoTime leaves the column unset.
        if (lVideoDuration > 0) {
            cv.put(MediaStore.Video.Media.DURATION, lVideoDuration);
        }
        if (Build.VERSION.SDK_INT > 16) {
            if (width > 0) {
                cv.put(MediaStore.Video.VideoColumns.WIDTH, width); // Image width
            }
            if (height > 0) {
                cv.put(MediaStore.Video.VideoColumns.HEIGHT, height); // Image height
            }
        }
        cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4" /* mimeType */); // mime type

        return context.getContentResolver().
                insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv) != null;
    }

    /**
     * Walks arrayFiles by index, carrying the number of successful inserts in nOkCount. When a
     * target copy already exists, the next step runs inside a scan callback, so the chain may
     * continue on the thread that delivers scan results; that is why the final toast is posted
     * with runOnUiThread.
     */
    private static void recursionSync(final Context context, final String[] arrayFiles,
                                      final int nIndex, final boolean bAutoSync, final int nOkCount) {
        if(nIndex == arrayFiles.length){
            // The summary is shown only for a manual sync with an Activity context; otherwise the
            // chain ends silently.
            if(!bAutoSync && context instanceof Activity) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // nOkCount counts files that were added to the media store.
                        if (nOkCount > 0) {
                            File dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                            if(dcimPath != null) {
                                String strGalleryPath = dcimPath.getAbsolutePath() + File.separator + "AltaScanner";
                                // One file gives the message followed by that copy's full path;
                                // several files give the message followed by the folder only.
                                if (arrayFiles.length == 1) {
                                    Utility.toastMakeSuccess(context, context.getResources().getString(R.string.gallery_success) +
                                            strGalleryPath + File.separator + Utility.getLastFileName(arrayFiles[0], true));
                                } else {
                                    Utility.toastMakeSuccess(context, context.getResources().getString(R.string.gallery_success) + strGalleryPath);
                                }
                            }
                        } else {
                            Utility.toastMakeError(context, context.getResources().getString(R.string.unable_sync_gallery));
                        }
                    }
                });
            }
            return;
        }
        // mkdir creates a single level, so the public DCIM directory itself must already exist.
        String gPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
                + File.separator + "AltaScanner";
        File dir = new File(gPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        final String sourcePath = arrayFiles[nIndex];
        try {
            String galleryFile = Utility.getLastFileName(sourcePath, true);
            final File targetFile = new File(dir.getAbsolutePath() + File.separator + galleryFile);
            // An existing copy with the same name is first deleted and removed from the media
            // store, and the copy is made in the callback, so the gallery does not hold two rows
            // for one file.
            if (targetFile.exists()) {
                MediaStoreUtils.deleteFromMediaStore(context, targetFile.getAbsolutePath(), new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        boolean ok = syncOneFile(sourcePath, targetFile.getAbsolutePath(), context, bAutoSync);
                        recursionSync(context, arrayFiles, nIndex + 1,bAutoSync, nOkCount + (ok ? 1 : 0));
                    }
                });
            } else {
                boolean ok = syncOneFile(sourcePath, targetFile.getAbsolutePath(), context, bAutoSync);
                recursionSync(context, arrayFiles, nIndex + 1,bAutoSync, nOkCount + (ok ? 1 : 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failing file counts as not synced and the chain moves on, so the end-of-list
            // summary still runs.
            recursionSync(context, arrayFiles, nIndex + 1,bAutoSync, nOkCount);
        }
    }

    //同步相册,multiple file, split using ","
    public static void syncGalley(Context context, String filePath,boolean bAutoSync) {
        // From Android 10 the file is written through the media store with RELATIVE_PATH rather
        // than by copying to a DCIM file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            String[] filePaths = filePath.split("[,]");
            // ret becomes true if at least one file was published; with three files and one
            // success the success toast is shown.
            boolean ret = false;
            final Context ctx = context;
            for (String path : filePaths) {
                FileInputStream fileInputStream = null;
                OutputStream outputStream = null;
                try {
                    String saveFilePath = Environment.DIRECTORY_DCIM + File.separator + "AltaScanner";
                    fileInputStream = new FileInputStream(path);
                    ContentValues values = new ContentValues();
                    Date date = new Date();
                    long msecs = date.getTime();
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, saveFilePath);
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, Utility.getLastFileName(path, true));
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.MediaColumns.DATE_ADDED, msecs / 1000);
                    values.put(MediaStore.MediaColumns.DATE_MODIFIED, msecs / 1000);
                    values.put(MediaStore.MediaColumns.DATE_TAKEN, msecs);
                    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    outputStream = resolver.openOutputStream(uri);
                    byte[] byteCache = new byte[1024 * 1024];
                    int nByteSize = 0;
                    // Copies in 1 MB chunks until read returns -1 at end of file.
                    while ((nByteSize = fileInputStream.read(byteCache)) > 0) {
                        outputStream.write(byteCache, 0, nByteSize);
                    }
                    // The streams are closed before publishing so all bytes are written before the
                    // row is made visible.
                    fileInputStream.close();
                    outputStream.close();
                    values.clear();
                    // Setting IS_PENDING to 0 publishes the row; a positive update count is what
                    // marks the file as synced.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    int ok = resolver.update(uri, values, null, null);
                    if (ok > 0) {
                        ret = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // These closes cover an exception part way through; on the normal path the
                    // streams are already closed and closing again has no effect.
                    closeQuietly(fileInputStream);
                    closeQuietly(outputStream);
                }
            }
            if(!bAutoSync) {
                if (ret) {
                    File dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    if(dcimPath != null) {
                        String strGalleryPath = dcimPath.getAbsolutePath() + File.separator + "AltaScanner";
                        if (filePaths.length == 1) {
                            Utility.toastMakeSuccess(ctx, ctx.getResources().getString(R.string.gallery_success) +
                                    strGalleryPath + File.separator + Utility.getLastFileName(filePaths[0], true));
                        } else {
                            Utility.toastMakeSuccess(ctx, ctx.getResources().getString(R.string.gallery_success) + strGalleryPath);
                        }
                    }
                } else {
                    Utility.toastMakeError(context, context.getResources().getString(R.string.unable_sync_gallery));
                }
            }
        } else {
            // Older versions start the one-at-a-time chain at index 0 with no successes counted.
            final String[] arrayFiles = filePath.split("[,]");
            recursionSync(context, arrayFiles, 0,bAutoSync, 0);
        }
    }

    /**
     * Accepts null and swallows any exception from close.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static boolean syncOneFile(String sourceFile, String targetFile,Context context,boolean bAutoSync){
        File orgFile = new File(sourceFile);
        File toFile = new File(targetFile);
        String savePath = sourceFile;
        // If the copy fails, the source path is registered instead, so the result reflects only
        // the media store insert, not whether the copy worked.
        if (Utility.copyFile(orgFile, toFile, true)) {
            savePath = targetFile;
        }
        Date date = new Date();
        long msecs = date.getTime();
        boolean ret = insertImageToMediaStore(context, savePath, msecs, 0, 0);
        return ret;
    }
}
