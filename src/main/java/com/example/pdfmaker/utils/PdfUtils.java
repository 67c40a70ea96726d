/*
 * Builds PDFs from image lists and publishes finished files to shared storage. createPdf gathers
 * the unmarked image paths, decides whether every page can share one fixed size, configures the
 * options for CreatePdf and, once the PDF is written, shows a failure toast, hands the path to the
 * caller's callback and logs a size-bucket analytics event through calculateFileSize.
 * savePdfToDocuments and savePdfToDownloads share one background task that copies a file through
 * MediaStore on Android Q and later, or by a plain file copy on older versions, then reports
 * through OnSavePdfCallback. getShareApps only logs details of launcher activities.
 */
package com.example.pdfmaker.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import com.elvishew.xlog.XLog;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.callback.OnCreatePdfCallback;
import com.example.pdfmaker.callback.OnSavePdfCallback;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.executor.DispatcherTask;
import com.example.pdfmaker.service.createpdf.interfaces.OnPDFCreatedInterface;
import com.example.pdfmaker.service.createpdf.model.ImageToPDFOptions;
import com.example.pdfmaker.service.createpdf.util.CreatePdf;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PdfUtils {
    /**
     * Maps a file's length to one analytics bucket and logs the size, with three decimals, in the
     * largest unit that fits. A missing path or a directory leaves s at -1, so nothing is logged.
     * Example: 716800 bytes is below 1024*1024, so it becomes 700.000KB and logs PDFSIZE_500K_1M;
     * 3670016 bytes becomes 3.500MB and logs PDFSIZE_3M_5M.
     */
    private static void calculateFileSize(String filePath){
        File f = new File(filePath);
        long s = -1;
        if (f.exists() && f.isFile()){
            s = f.length();
        }
        if (s>-1){
            // Any length from 1 to 1023 bytes logs the lowest bucket; a zero-length file logs no
            // event.
            if (s < 1024){//B
                double pdfSize = (double)s;
                XLog.i("pdfSize = " + String.format(Locale.getDefault(), "%.3fB", pdfSize));
                if (pdfSize > 0 && pdfSize <= 500){
                    FirebaseUtils.logEvent("PDFSIZE_0_500K");
                } else if (pdfSize > 500){
                    FirebaseUtils.logEvent("PDFSIZE_0_500K");
                }
            } else if (s < 1024*1024) {//KB
                double pdfSize = (double)s/1024.0d;
                XLog.i("pdfSize = " + String.format(Locale.getDefault(), "%.3fKB", pdfSize));
                if (pdfSize > 0 && pdfSize <= 500){
                    FirebaseUtils.logEvent("PDFSIZE_0_500K");
                } else if (pdfSize > 500){
                    FirebaseUtils.logEvent("PDFSIZE_500K_1M");
                }
            } else if (s < 1024*1024*1024) {//MB
                double pdfSize = (double)s/(1024.0d*1024.0d);
                XLog.i("pdfSize = " + String.format(Locale.getDefault(), "%.3fMB", pdfSize));
                if (pdfSize > 1 && pdfSize <= 3){
                    FirebaseUtils.logEvent("PDFSIZE_1M_3M");
                } else if (pdfSize > 3 && pdfSize <= 5){
                    FirebaseUtils.logEvent("PDFSIZE_3M_5M");
                } else if (pdfSize > 5 && pdfSize <= 10){
                    FirebaseUtils.logEvent("PDFSIZE_5M_10M");
                } else if (pdfSize > 10 && pdfSize <= 50){
                    FirebaseUtils.logEvent("PDFSIZE_10M_50M");
                } else if (pdfSize > 50 && pdfSize <= 100){
                    FirebaseUtils.logEvent("PDFSIZE_50M_100M");
                } else if (pdfSize > 100){
                    FirebaseUtils.logEvent("PDFSIZE_100M_MORE");
                }
            } else {//GB
                double pdfSize = (double)s/(1024.0d*1024.0d*1024.0d);
                XLog.i("pdfSize = " + String.format(Locale.getDefault(), "%.3fGB", pdfSize));
                FirebaseUtils.logEvent("PDFSIZE_100M_MORE");
            }
        }
    }

    /**
     * 制作pdf文件
     */
    public static void createPdf(ArrayList<ImageFile> imageFiles, String parentPath, String localPath,
                                 String sharedName, String localName, String password,
                                 boolean isShared, boolean bCloseProgress, PdfFile pdfFile, OnCreatePdfCallback onCreatePdfCallback){

        // isShared chooses the output directory and name, and also which path field of each
        // ImageFile is read below.
        String pdfPath;
        String name;
        if (isShared){
            pdfPath = parentPath;
            name = sharedName;
        } else {
            pdfPath = localPath;
            name = localName;
        }
        // CreatePdf receives the directory with a trailing separator; the file name is passed
        // separately through setOutFileName.
        pdfPath = pdfPath + File.separator;

        // Only paths of images not flagged by isAddMark go into the PDF, in list order.
        ArrayList<String> images = new ArrayList<>();
        //判断图片大小是否相同，相同则图片添加进pdf时按原大小添加进pdf，不同则按比例添加进pdf
        int[] samePdf = null;
        for (int i = 0; i < imageFiles.size(); i++) {
            if (!imageFiles.get(i).isAddMark()){
                String imgPath = imageFiles.get(i).imagePath;
                if (isShared) {
                    imgPath = imageFiles.get(i).imageSharedPath;
                }

                images.add(imgPath);

                // sizes is read as width at index 0 and height at index 1, with no length check.
                int[] sizes = com.example.pdfmaker.common.BitmapUtils.getBitmapSize(imgPath);

                int x = sizes[0];
                int y = sizes[1];

                // Progress is reported as i+1, the position in the full list, so marked entries
                // leave gaps in the count.
                if (onCreatePdfCallback != null){
                    onCreatePdfCallback.onProgress(i+1);
                }

                // samePdf is seeded only from the first list entry, and only when that image is
                // wider than tall; any later unmarked image with a different width or height
                // clears it. Example: 1200x800 then 1200x800 keep {1200, 800}; a third image of
                // 800x1200 sets it back to null.
                if (i == 0 && sizes[0] > sizes[1]) {
                    samePdf = sizes;
                } else if (i > 0 && samePdf != null && (samePdf[0] != sizes[0] || samePdf[1] != sizes[1])) {
                    samePdf = null;
                }
            }
        }

        // Every document gets the same options: an A4 page, aspect-ratio scaling, a white
        // background, no page-number style and a constant master password.
        ImageToPDFOptions options = new ImageToPDFOptions();
        options.setImagesUri(images);
        options.setPageSize("A4");
        options.setImageScaleType("maintain_aspect_ratio");
        options.setPageNumStyle(null);
        options.setMasterPwd("PDF Maker");
        options.setPageColor(Color.WHITE);
        options.setOutFileName(name);
        // User password protection is switched on only for a non-empty password.
        if (!StringUtil.isEmpty(password)) {
            options.setPassword(password);
            options.setPasswordProtected(true);
        }

        // setSize is called only when every unmarked image shares the first image's landscape
        // width and height.
        if (null != samePdf ) {
            XLog.e("width = " + samePdf[0] + "\t height = " + samePdf[1]);
            options.setSize(samePdf[0], samePdf[1]);
        }

        try {
            // pdfFile is passed straight through to CreatePdf; results come back only through this
            // listener, and onPDFCreationStarted does nothing.
            CreatePdf createPdf = new CreatePdf(options, pdfPath, pdfFile, new OnPDFCreatedInterface() {

                @Override
                public void onPDFCreationStarted() {

                }

                @Override
                public void onPDFCreated(boolean success, String path) {
                    // The callback's flag is the caller's close-progress choice, so a failure is
                    // shown here.
                    if (!success) {
                        Toast.makeText(PdfApplication.getContext(), R.string.tip10, Toast.LENGTH_SHORT).show();
                    }
                    // The callback fires on success and on failure alike, with whatever path
                    // CreatePdf reported.
                    if (onCreatePdfCallback != null){
                        onCreatePdfCallback.onCreateSuccess(bCloseProgress, path);
                    }
                    XLog.e("-->filePath = " + path);
                    // Size logging runs last, after the caller has been notified; a path that does
                    // not exist logs nothing.
                    calculateFileSize(path);
                }
            });
            createPdf.execute();
        } catch (Exception e){
            // Any exception thrown while building or starting CreatePdf ends here, and
            // onCreatePdfCallback is not called on this path.
            e.printStackTrace();
            // Callers run this off the main thread, where a Toast cannot be made.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(PdfApplication.getContext(),  R.string.tip10, Toast.LENGTH_SHORT).show());
        }
    }


    /**
     * Queries every activity that handles ACTION_MAIN with CATEGORY_LAUNCHER and only logs its
     * label, class and package; nothing is returned.
     */
    public static void getShareApps(Context context, Uri imgUri) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        final PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        for(ResolveInfo resolveInfo : resolveInfos) {
            // 应用名称
            String appName = resolveInfo.loadLabel(pm).toString();
            XLog.i("appName = " + appName);
            // 程序入口类名
            String launcherName = resolveInfo.activityInfo.name;
            XLog.i("launcherName = " + launcherName);
            // 应用包名
            String packageName = resolveInfo.activityInfo.packageName;
            XLog.i("packageName = " + packageName);
        }
    }

    /**
     * 指定路径的pdf文件添加进手机MediaStore
     */
    public static void savePdfToDocuments(String szPdfPath, OnSavePdfCallback onSavePdfCallback){
        // Type 0 sends the copy to the Documents folder.
        screenShotTask(szPdfPath, onSavePdfCallback, 0);
    }

    public static void savePdfToDownloads(String szPdfPath, OnSavePdfCallback onSavePdfCallback){
        // Type 1 sends the copy to the Downloads folder.
        screenShotTask(szPdfPath, onSavePdfCallback, 1);
    }

    // type 0: Documents, type 1: Downloads
    private static void screenShotTask(String szPdfPath, OnSavePdfCallback onSavePdfCallback, int type){
        // All the work, including both callbacks, runs inside the Runnable handed to
        // executeOnDiskIO rather than on the caller's thread.
        DispatcherTask.getInstance().executeOnDiskIO(new Runnable() {
            @Override
            public void run() {
                FileInputStream inputStreamBitmap = null;
                OutputStream outputStreamBitmap = null;
                Uri outputMediaFilePath = null;
                // From Android Q the file is published through MediaStore using a relative path;
                // older versions copy it to a file path supplied by PathUtils.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    XLog.i("-->Build.VERSION_CODES.Q");
                    try {
                        String fileName = com.blankj.utilcode.util.FileUtils.getFileName(szPdfPath);
                        // The relative path is a fixed subfolder under the public Documents
                        // directory, or under Downloads for type 1, and the display name keeps the
                        // source file's name.
                        String path = Environment.DIRECTORY_DOCUMENTS + File.separator + "AltaScanner";
                        if (type == 1){
                            path = Environment.DIRECTORY_DOWNLOADS + File.separator + "AltaScanner";
                        }
                        ContentResolver contentResolver = PdfApplication.sharedInstance().getContentResolver();
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileName);
                        contentValues.put(MediaStore.Files.FileColumns.RELATIVE_PATH, path);
                        contentValues.put(MediaStore.Files.FileColumns.MIME_TYPE, "application/pdf");
                        // DATE_ADDED and DATE_MODIFIED are stored in seconds while DATE_TAKEN
                        // stays in milliseconds; for example, time 12345678 stores 12345 in the
                        // first two and 12345678 in the third.
                        long time = new Date().getTime();
                        contentValues.put(MediaStore.Files.FileColumns.DATE_ADDED, time / 1000);
                        contentValues.put(MediaStore.Files.FileColumns.DATE_MODIFIED, time / 1000);
                        contentValues.put(MediaStore.Files.FileColumns.DATE_TAKEN, time);

                        // Type 0 inserts into the general external Files collection, and type 1
                        // into the Downloads collection that matches its relative path.
                        if (type == 0){
                            outputMediaFilePath = contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
                        } else {
                            outputMediaFilePath = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                        }

                        // Bytes are streamed only when insert returned a row; a null Uri means no
                        // copy, and without an exception neither callback is called.
                        if (outputMediaFilePath != null) {
                            inputStreamBitmap = new FileInputStream(szPdfPath);
                            outputStreamBitmap = contentResolver.openOutputStream(outputMediaFilePath);
                            // Copies in 1 KB chunks until read signals end of file.
                            byte[] bytes = new byte[1024];
                            int read;

                            while ((read = inputStreamBitmap.read(bytes)) > 0) {
                                outputStreamBitmap.write(bytes, 0, read);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An IO failure reports saveFail and clears the Uri, so the finally block
                        // does not also report success.
                        if (onSavePdfCallback != null){
                            onSavePdfCallback.saveFail();
                        }
                        outputMediaFilePath = null;
                    } finally {
                        // Both streams are closed even when copying failed; an error while closing
                        // is only printed and does not change the outcome.
                        try {
                            if (inputStreamBitmap != null) {
                                inputStreamBitmap.close();
                            }
                            if (outputStreamBitmap != null) {
                                outputStreamBitmap.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // saveSuccess depends on having a MediaStore Uri and no copy error. The directory
                        // reported is the app's path for the chosen type.
                        if (onSavePdfCallback != null && outputMediaFilePath != null){
                            String path = PathUtils.getDocumentsPath();
                            if (type == 1){
                                path = PathUtils.getDownloadsPath();
                            }
                            onSavePdfCallback.saveSuccess(path, outputMediaFilePath);
                        }
                    }
                } else {
                    // Below Q, PathUtils supplies a destination file path for the chosen type, and
                    // the file is copied there directly.
                    String path = PathUtils.getPdfSavePath(szPdfPath);
                    if (type == 1){
                        path = PathUtils.getPdfSaveToDownloadPath(szPdfPath);
                    }
                    XLog.i("pdfSavePath = " + path);
                    boolean copied = com.blankj.utilcode.util.FileUtils.copy(szPdfPath, path);
                    // A false result from copy reports saveFail; otherwise success carries a file
                    // Uri for the copy and the app's Documents or Downloads directory.
                    if (onSavePdfCallback != null && !copied){
                        onSavePdfCallback.saveFail();
                    } else if (onSavePdfCallback != null){
                        Uri uri = Uri.fromFile(new File(path));
                        String documentsPath = PathUtils.getDocumentsPath();
                        if (type == 1){
                            documentsPath = PathUtils.getDownloadsPath();
                        }
                        onSavePdfCallback.saveSuccess(documentsPath, uri);
                    }
                }
            }
        });
    }
}
