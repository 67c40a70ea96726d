/*
 * Resolves the directories the app reads and writes. Most getters ask the application context for
 * an app-specific external files directory by a fixed name and, when that returns null, fall back
 * either to a same-named folder at the external storage root made by getStorageDirectory or to the
 * external cache directory; several have no fallback. The Documents and Downloads getters build a
 * subfolder under the matching public directory and create it, and the two PDF save-path helpers
 * append a PDF's file name to those folders.
 */
package com.example.pdfmaker.utils;

import android.os.Environment;

import com.elvishew.xlog.XLog;
import com.example.pdfmaker.PdfApplication;

import java.io.File;

public class PathUtils {

    /**
     * 指定key创建目录
     *
     * @param key
     * @return
     */
    public static String getStorageDirectory(String key) {
        // key is appended to the external storage root, and mkdirs also creates any missing
        // parents; the path is returned whether or not creation succeeded.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + key;

        File destDir = new File(path);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        return path;
    }

    /**
     * 获取pdf生成根目录
     *
     * @return
     */
    public static String getPdfPath() {
        // getExternalFilesDir returns null when shared storage is unavailable and otherwise
        // creates the directory, so the fallback is used only in the first case.
        File file = PdfApplication.getContext().getExternalFilesDir("pdf");
        if (file != null) {
            return file.getAbsolutePath();
        }
        return getStorageDirectory("pdf");
    }

    /**
     * 获取serial文件根目录
     *
     * @return
     */
    public static String getSerialFilePath() {
        File file = PdfApplication.getContext().getExternalFilesDir("serialfile");
        if (file != null) {
            return file.getAbsolutePath();
        }
        return getStorageDirectory("serialfile");
    }

    /**
     * 压缩图片根目录
     *
     * @return
     */
    public static String getCompressRootPath() {
        // Requires external files storage to be available, because the result is dereferenced with
        // no null fallback.
        return PdfApplication.getContext().getExternalFilesDir("compress").getAbsolutePath();
    }

    /**
     * 转换结果保存目录
     *
     * @return
     */
    public static String getConvertResultPath() {
        return PdfApplication.getContext().getExternalFilesDir("convert").getAbsolutePath();
    }

    /**
     * 文档导入相关--临时目录
     *
     * @return
     */

    public static String getFileTmpPath() {
        File file = PdfApplication.getContext().getExternalFilesDir("filetmp");
        if (file != null) {
            return file.getAbsolutePath();
        }
        return getStorageDirectory("filetmp");
    }

    /**
     * 滤镜结果保存目录
     *
     * @return
     */
    public static String getFilterRootPath() {
        File file = PdfApplication.getContext().getExternalFilesDir("filter");
        if (file != null) {
            return file.getAbsolutePath();
        }
        return getStorageDirectory("filter");
    }

    /**
     * 文档扫描裁切完成图片保存根目录 代表在pdf编辑列表的原图源
     *
     * @return
     */
    public static String getImageFinalRootPath() {
        return PdfApplication.getContext().getExternalFilesDir("imagefinal").getAbsolutePath();
    }

    /**
     * 保存文档裁切历史目录
     *
     * @return
     */
    public static String getImageCropRootPath() {
        return PdfApplication.getContext().getExternalFilesDir("cropimghistory").getAbsolutePath();
    }

    /**
     * 保存文档扫描临时图片目录
     *
     * @return
     */
    public static String getSharedTempPath() {
        return PdfApplication.getContext().getExternalFilesDir("shared").getAbsolutePath();
    }

    /**
     * 保存文档相册原图目录
     *
     * @return
     */
    public static String getOriImageRootPath() {
        // Same fallback as getStorageDirectory, written out here instead of calling it.
        File file = PdfApplication.getContext().getExternalFilesDir("orgimage");
        if (file == null) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separator + "orgimage";
            file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * 压缩文件保存目录
     *
     * @return
     */
    public static String getZipPath() {
        File zipDir = PdfApplication.getContext().getExternalFilesDir("zip");
        if (zipDir != null) {
            return zipDir.getAbsolutePath();
        }
        // The fallback is the cache directory itself, not a subfolder, so these files share it
        // with other cache content.
        return PdfApplication.getContext().getExternalCacheDir().getAbsolutePath();
    }

    /**
     * 外部选择pdf分享生成文档路径
     *
     * @return
     */
    public static String getExternalSelectPdfPath() {
        return PdfApplication.getContext().getExternalFilesDir("externalPdf").getPath();
    }

    /**
     * PDF第三方平台分享目录
     *
     * @return
     */
    public static String getPdfSharedPath() {
        File shared = PdfApplication.getContext().getExternalFilesDir("pdfshare");
        if (shared != null) {
            return shared.getAbsolutePath();
        }
        return getStorageDirectory("pdfshare");
    }

    /**
     * 获取图片提取选择保存目录
     *
     * @return
     */
    public static String getPdfExtraImagePath() {

        File pdfextra = PdfApplication.getContext().getExternalFilesDir("pdfextra");
        if (pdfextra != null) {
            return pdfextra.getAbsolutePath();
        }
        return PdfApplication.getContext().getExternalCacheDir().getAbsolutePath();
    }

    /**
     * 获取裁剪后的图片
     *
     * @return
     */
    public static String getCropImagePath() {
        File pdfextra = PdfApplication.getContext().getExternalFilesDir("temp");
        // Both branches add a cropped subfolder, for example the files directory's temp/cropped,
        // and it is created either way.
        String path = pdfextra == null ?
                getStorageDirectory("temp") + File.separator + "cropped"
                : pdfextra.getPath() + File.separator + "cropped";

        File destDir = new File(path);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        return path;
    }
    /**
     * 获取手写涂鸦保存目录
     *
     * @return
     */
    public static String getImageDoodleRootPath() {
        File pdfdoodle = PdfApplication.getContext().getExternalFilesDir("doodle");
        if (pdfdoodle != null) {
            return pdfdoodle.getAbsolutePath();
        }
        // Same cache-root fallback as getZipPath.
        return PdfApplication.getContext().getExternalCacheDir().getAbsolutePath();
    }


    /**
     * 获取手写涂鸦临时文件目录
     *
     * @return
     */
    public static String getImageTempPath() {
        File pdftemp = PdfApplication.getContext().getExternalFilesDir("tmp");
        if (pdftemp != null) {
            return pdftemp.getAbsolutePath();
        }
        return PdfApplication.getContext().getExternalCacheDir().getAbsolutePath();
    }

    /**
     * 获取签名保存目录
     *
     * @return
     */
    public static String getImageSignRootPath() {
        File signhistory = PdfApplication.getContext().getExternalFilesDir("signhistory");
        if (signhistory != null) {
            return signhistory.getAbsolutePath();
        }
        return PdfApplication.getContext().getExternalCacheDir().getAbsolutePath();
    }

    /**
     * 获取水印保存目录
     *
     * @return
     */
    public static String getImageWatermarkTempPath() {
        File pdftemp = PdfApplication.getContext().getExternalFilesDir("imagewatermarktmp");
        if (pdftemp != null) {
            return pdftemp.getAbsolutePath();
        }
        return PdfApplication.getContext().getExternalCacheDir().getAbsolutePath();
    }

    /**
     * 获取ocr根目录
     *
     * @return
     */
    public static String getOrcRootPath() {
        return PdfApplication.getContext().getExternalFilesDir("ocr").getAbsolutePath();
    }

    /**
     * 获取文档扫描的滤镜缓存保存目录
     *
     * @return
     */
    public static String getFilterTempPath() {
        File pdffilterTmp = PdfApplication.getContext().getExternalFilesDir("filter_tmp");
        if (pdffilterTmp != null) {
            return pdffilterTmp.getAbsolutePath();
        }
        return PdfApplication.getContext().getExternalCacheDir().getAbsolutePath();
    }

    /**
     * 获取Documents目录下的AltaScanner
     *
     * @return
     */
    public static String getDocumentsPath() {
        // The folder sits under the shared public Documents directory and is created on every call
        // if missing.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + File.separator + "AltaScanner";

        File destDir = new File(path);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        return destDir.getAbsolutePath();
    }

    /**
     * 获取Downloads目录下的AltaScanner
     *
     * @return
     */
    public static String getDownloadsPath() {
        // Same pattern as getDocumentsPath, under the public Downloads directory.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "AltaScanner";

        File destDir = new File(path);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        return destDir.getAbsolutePath();
    }

    /**
     * 根据PDF路径获取保存到文件管理器中的路径
     *
     * @return
     */
    public static String getPdfSaveToDownloadPath(String pdfPath) {
        // Only the last path segment is kept: for /a/b/report.pdf the result is the Downloads
        // subfolder followed by /report.pdf. Nothing is copied here; only the path is built.
        String pdfFileName = com.blankj.utilcode.util.FileUtils.getFileName(pdfPath);
        XLog.i("pdfFileName = " + pdfFileName);
        return getDownloadsPath() + File.separator + pdfFileName;
    }

    /**
     * 根据PDF路径获取保存在Documents目录的路径
     *
     * @return
     */
    public static String getPdfSavePath(String pdfPath) {
        // Same as getPdfSaveToDownloadPath, but under the Documents subfolder.
        String pdfFileName = com.blankj.utilcode.util.FileUtils.getFileName(pdfPath);
        XLog.i("pdfFileName = " + pdfFileName);
        return getDocumentsPath() + File.separator + pdfFileName;
    }
}
