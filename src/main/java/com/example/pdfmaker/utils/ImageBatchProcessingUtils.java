/*
 * Runs a batch test of the image pipeline over sample pictures. The list comes from the
 * test_image_batch directory under the app's external files when that directory has entries;
 * otherwise the pictures are first copied there from the assets folder test_image. Each image is
 * compressed with Luban, turned upright by its stored degree, saved as an original, auto-cropped
 * with CaptureEngine and saved to a temp camera_crop directory, with A4 padding only for the
 * scanIdCard source. The work runs on the disk-IO executor and reports progress and the final list
 * through OnImageBatchProcessingCallback, which test turns into a progress dialog before it opens
 * the multi-page edit screen.
 */
package com.example.pdfmaker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.Utils;
import com.elvishew.xlog.XLog;
import com.example.pdfmaker.activity.BaseActivity;
import com.example.pdfmaker.activity.MulPageListEditActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.callback.OnImageBatchProcessingCallback;
import com.example.pdfmaker.executor.DispatcherTask;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.selrarix.CaptureEngine;
import com.top.zibin.luban.Luban;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 图片批处理工具类
 */
public class ImageBatchProcessingUtils {

    /**
     * The callbacks arrive on the disk-IO thread, so every dialog update and the navigation are
     * posted back to the UI thread.
     */
    public static void test(Context context) {
        ProgressDlg progressDlg = new ProgressDlg(context);
        progressDlg.showDialog("开始处理图片...");
        testImageBatchProcessing(new OnImageBatchProcessingCallback() {
            @Override
            public void onBatchProcessingResult(ArrayList<ImageFile> selectedImageList) {
                DispatcherTask.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDlg != null) {
                            progressDlg.setTextTips("已处理完所有图片");
                            progressDlg.closeProgressDlg();
                        }
                        // The same ImageFile objects that were processed are passed on, carrying
                        // the new image, crop and A4 paths set during the batch.
                        MulPageListEditActivity.navThis(context, "importPicture", null, selectedImageList);
                    }
                });

            }

            @Override
            public void onProcessingProgress(int index) {
                DispatcherTask.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDlg.setTextTips("正在处理（" + index + "/200）");
                    }
                });
            }
        });
    }

    /**
     * 图片批处理（尝试）
     */
    public static void testImageBatchProcessing(OnImageBatchProcessingCallback callback) {
        // Both branches process and report in the same way and differ only in where the list comes
        // from; once the directory holds any entry, the cached copy is reused and the assets are
        // not copied again.
        DispatcherTask.runOnDiskIO(new Runnable() {
            @Override
            public void run() {
                if (checkCacheFiles()) {
                    ArrayList<ImageFile> list = getImageFileListByCache();
                    XLog.i("-->selectedImageList.size() = " + list.size());
                    imageWithBatchProcessing(list, "importPicture", callback);
                    if (callback != null) {
                        callback.onBatchProcessingResult(list);
                    }
                } else {
                    final ArrayList<ImageFile> list = getImageFileList();
                    XLog.i("selectedImageList.size() = " + list.size());
                    imageWithBatchProcessing(list, "importPicture", callback);
                    if (callback != null) {
                        callback.onBatchProcessingResult(list);
                    }
                }
            }
        });
    }

    /**
     * 执行 裁边 压缩 处理
     *
     * @param list          图片列表
     * @param source        添加图片的来源
     * @param callback      回调
     */
    public static void imageWithBatchProcessing(ArrayList<ImageFile> list, String source, OnImageBatchProcessingCallback callback) {
        // Handles images one at a time in list order and rewrites each ImageFile in place; nothing
        // is returned.
        ImageFile imageFile = null;
        Context context = Utils.getApp();
        for (int i = 0; i < list.size(); i++) {
            imageFile = list.get(i);
            if (callback != null) {
                // Progress is 1-based and sent before the image is processed, so three images
                // report 1, 2 and 3.
                callback.onProcessingProgress(i + 1);
            }

            // 图片压缩处理
            try {
                // On an IOException the uncompressed path is kept, and the remaining steps still
                // run on that file.
                imageFile.imagePath = Luban.with(context).get(imageFile.imagePath).getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // 图片角度处理
            int degree = BitmapUtils.readPictureDegree(imageFile.imagePath);
            Bitmap oldBitmap = null;
            // Both branches decode the same file; only a non-zero degree adds a rotation, and at 0
            // the decoded bitmap is used as is.
            if (degree != 0) {
                oldBitmap = BitmapFactory.decodeFile(imageFile.imagePath);
                oldBitmap = BitmapUtils.rotateBitmap(degree, oldBitmap);
            } else {
                oldBitmap = BitmapFactory.decodeFile(imageFile.imagePath);
            }
            // The upright bitmap is saved under a timestamp name in the original-image root,
            // keeping the compressed file's extension, and imagePath then points to this copy.
            String szOriPath = PathUtils.getOriImageRootPath() + File.separator + Utility.getStrDateByCurrentDate() + Utility.getFileExtends(imageFile.imagePath, true);
            BitmapUtils.saveBitmap(oldBitmap, szOriPath, ConstValue.BITMAP_COMPRESS_QUALITY);
            imageFile.imagePath = szOriPath;
            // 裁边处理
            SpUtils.saveTempCheckRectPath(imageFile.getViewImagePath());
            Bitmap newBitmap = handleBitmap(context, oldBitmap, imageFile);
            SpUtils.clearTempCheckRectPath();

            // Created on first use; mkdirs also creates any missing parent directories.
            String captureTempDirPath = context.getExternalFilesDir("temp").getPath() + File.separator + "camera_crop";
            File tmpDir = new File(captureTempDirPath);
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }

            // The name carries the date and time down to milliseconds, giving IMG_ followed by the
            // timestamp and .jpg; the crop is saved at quality 100.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
            String imgFileName = "IMG_" + sdf.format(new Date());
            String fileName = tmpDir.getAbsolutePath() + File.separator + imgFileName + ".jpg";
            BitmapUtils.saveBitmap(newBitmap, fileName, 100);
            // Both paths point at the cropped file; for scanIdCard, the A4 step below replaces
            // szOriginA4Path and sets the view path.
            imageFile.szCurrentImagePath = fileName;
            imageFile.szOriginA4Path = fileName;
            // 证件扫描时填充为A4页并保存
            if ("scanIdCard".equals(source)) {
                newBitmap = createA4Page(newBitmap);
                String finalImage = PathUtils.getCropImagePath() + File.separator + Utility.getStrDateByCurrentDate() + Utility.getFileExtends(imageFile.imagePath, true);
                BitmapUtils.saveBitmap(newBitmap, finalImage, ConstValue.BITMAP_COMPRESS_QUALITY);
                imageFile.setViewImagePath(finalImage);
                imageFile.szOriginA4Path = finalImage;
            }
            // newBitmap can be the same object as oldBitmap when no edges were found, in which
            // case this call also recycles the decoded image.
            if (newBitmap != null) {
                newBitmap.recycle();
            }
        }
    }

    // 填充为A4的图片
    public static Bitmap createA4Page(Bitmap image) {
        return BaseActivity.createA4Page(image);
    }

    /**
     * 自动进行裁边，返回裁边后的图片；未检测到边框时返回原图
     */
    public static Bitmap handleBitmap(Context context, Bitmap bitmap, ImageFile imgFile) {
        CaptureEngine ce = new CaptureEngine(context);
        // Output buffer that the detector fills with the found corner points; the same array is
        // stored as both crop point sets on imgFile.
        float[] points = new float[32];
        int nReturn = ce.RectangleDetectByBitmapWithOffset(bitmap, points, ConstValue.BITMAP_RECT_OFFSET_VALUE);
        // A return of 0 means edges were found; any other value skips straight to returning the
        // input bitmap.
        if (nReturn == 0) {
            imgFile.cropRealPoints = points;
            imgFile.cropPointsOriginImage = points;
            int nA4Height = bitmap.getWidth() * 297 / 210;
            int[] nWidthAndHeight = new int[2];
            // Fills nWidthAndHeight with the target size of the flattened page.
            double matchValue = ce.ComputeBitmapSizeByPoints(points, nWidthAndHeight);
            double minSide = Math.min(nWidthAndHeight[0], nWidthAndHeight[1]);
            // Ratio of long side to short side, so 1000 by 1200 gives 1.2 whichever way round. If
            // both sides are 0 the ratio is NaN, and if only one is 0 it is infinite; in both
            // cases the test below is false.
            double aspect = Math.max(nWidthAndHeight[0], nWidthAndHeight[1]) / minSide;
            Log.i("kovan", "Match value:" + matchValue);
            // 宽高比小于A4纸比例（297/210）时尝试匹配默认纸张比例
            if (aspect < 1.4142857142857144) {
                int[] paperSize = new int[2];
                float distance = ce.MinDistanceFromPapersAspect(nWidthAndHeight, paperSize);
                // The detected size is replaced with the matched paper size only when BitmapTypes
                // returns 1 and the aspect distance is under 0.1.
                if (ce.BitmapTypes(bitmap) == 1 && distance < 0.1F) {
                    nWidthAndHeight[0] = paperSize[0];
                    nWidthAndHeight[1] = paperSize[1];
                }
                Log.i("Kovan", "distance of match with default aspect values:" + distance);
            }
            // A zero side means there is no usable size, so the uncropped bitmap is returned.
            if (nWidthAndHeight[0] != 0 && nWidthAndHeight[1] != 0) {
                return ce.WrapBitmap(bitmap, points, nWidthAndHeight[0], nWidthAndHeight[1]);
            }
        }
        return bitmap;
    }

    /**
     * 检查图片缓存文件是否存在
     */
    public static boolean checkCacheFiles() {
        // True only when the path exists, is a directory and lists at least one entry of any kind.
        boolean existsFiles = false;
        String imageCacheRoot = Utils.getApp().getExternalFilesDir("test_image_batch").getPath();
        File file = new File(imageCacheRoot);
        if (file.exists() && file.isDirectory()) {
            String[] fileList = file.list();
            if (fileList != null && fileList.length > 0) {
                existsFiles = true;
            }
        }

        return existsFiles;
    }


    /**
     * 将assets目录下的测试图片写入到存储卡中
     */
    public static ArrayList<ImageFile> getImageFileList() {
        ArrayList<ImageFile> imageFiles = new ArrayList<>();
        ImageFile imageFile;
        String imageCacheRoot = Utils.getApp().getExternalFilesDir("test_image_batch").getPath();
        try {
            // Each asset under test_image is written to the cache directory under the same name,
            // and its ImageFile starts with isChecked and checkOrder at 0.
            String[] fileList = Utils.getApp().getAssets().list("test_image");
            if (fileList != null && fileList.length > 0) {
                for (String filePath : fileList) {
                    String filePathAssets = "test_image" + "/" + filePath;
                    String cachePath = imageCacheRoot + "/" + filePath;
                    FileIOUtils.writeFileFromIS(cachePath, Utils.getApp().getAssets().open(filePathAssets));
                    imageFile = new ImageFile();
                    imageFile.checkOrder = 0;
                    imageFile.isChecked = 0;
                    imageFile.imagePath = cachePath;
                    imageFiles.add(imageFile);
                }
            }
        } catch (IOException e) {
            // An IOException on any copy ends the loop, and the images added before it are still
            // returned.
            e.printStackTrace();
        }

        return imageFiles;
    }

    /**
     * 读取存储卡缓存目录中的测试图片
     */
    public static ArrayList<ImageFile> getImageFileListByCache() {
        // Takes every entry in the directory without filtering by type, in the order File.list
        // gives, which is not guaranteed to be sorted.
        ArrayList<ImageFile> imageFiles = new ArrayList<>();
        ImageFile imageFile;
        String imageCacheRoot = Utils.getApp().getExternalFilesDir("test_image_batch").getPath();
        File file = new File(imageCacheRoot);
        if (file.exists() && file.isDirectory()) {
            String[] fileList = file.list();
            if (fileList != null && fileList.length > 0) {
                for (int i = 0, len = fileList.length; i < len; i++) {
                    String cachePath = imageCacheRoot + "/" + fileList[i];
                    imageFile = new ImageFile();
                    imageFile.checkOrder = 0;
                    imageFile.isChecked = 0;
                    imageFile.imagePath = cachePath;
                    imageFiles.add(imageFile);
                }
            }
        }
        return imageFiles;
    }
}
