/*
 * Turns a PDF file into JPEG page images and sends them to the screen picked by a route string.
 * handPdfToImage stores the route and callback in fields, shows the progress dialog and asks
 * PDFUtils to render the pages. The completion listener passes the bitmaps to saveAndNav, which
 * writes them in a background task. Back on the main thread it opens the matching activity or, for
 * "pdfMerge", saves a new PdfFile and fires the callback. The route and callback are per-instance
 * state, so a second call on the same instance before the first finishes replaces them for both.
 */
package com.example.pdfmaker.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.activity.tools.AntiWatermarkActivity;
import com.example.pdfmaker.activity.tools.ImageFileAdjustmentActivity;
import com.example.pdfmaker.activity.tools.PdfExtractSelectedActivity;
import com.example.pdfmaker.activity.tools.PdfLongImageViewerActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.service.createpdf.interfaces.OnPdfReorderedInterface;
import com.example.pdfmaker.service.createpdf.util.PDFUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ToolsUtils {
    /**
     * Replaced on every shareInstance call.
     */
    static ToolsUtils _this;
    Context mCtx;
    ProgressDlg mProgressDlg;
    String mszFrom;
    IOnHandPdfFinishedCallback mOnHandPdfInishedCallback;

    public ToolsUtils(Context ctx) {
        this.mCtx = ctx;
        mProgressDlg = new ProgressDlg(mCtx);
    }

    /**
     * Despite the name, this builds a fresh instance, with its own progress dialog, on each call
     * and stores it in _this. ctx must be an Activity because handPdfToImage casts it.
     */
    public static ToolsUtils shareInstance(Context ctx) {
        _this = new ToolsUtils(ctx);
        return _this;
    }

    //pdf转换成图片
    public void handPdfToImage(String szFilePath, String szFrom, IOnHandPdfFinishedCallback cb) {
        // A missing file returns silently: no dialog, no toast, and the callback never fires, even
        // on the pdfMerge route.
        if (!FileUtils.isFileExists(szFilePath)) return;

        mOnHandPdfInishedCallback = cb;
        mszFrom = szFrom;

        mProgressDlg.showDialog();

        // Throws ClassCastException if the context given to the constructor is not an Activity.
        PDFUtils pdfUtils = new PDFUtils((Activity) mCtx);
        pdfUtils.reorderPdfPages(null, szFilePath, new OnPdfReorderedInterface() {
            @Override
            public void onPdfReorderStarted() {
            }

            @Override
            public void onPdfReorderFailed() {
                mProgressDlg.closeProgressDlg();
                Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.opera_fail));
                // Only the merge route hears of a failure, through an empty list, so its caller
                // can carry on; other routes just get the error toast.
                if ("pdfMerge".equals(mszFrom) && mOnHandPdfInishedCallback != null) {
                    mOnHandPdfInishedCallback.onFinished(new ArrayList<>());
                }
            }

            @Override
            public void onPdfReorderCompleted(List<Bitmap> list) {
                saveAndNav(szFilePath, list);
            }
        });
    }

    private void saveAndNav(String szFilePath, List<Bitmap> bitmaps) {
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                ArrayList<ImageFile> arrayList = new ArrayList<>();
                // The long-image route stitches every page into one bitmap, so the list holds
                // exactly one ImageFile. Other routes save one JPEG per page, in page order.
                if ("pdfToLongImage".equals(mszFrom)) {
                    Bitmap bitmap = BitmapUtils.combineBitmaps(1, bitmaps);
                    //保存图片
                    String strFileName = PathUtils.getPdfExtraImagePath() + File.separator + Utility.getStrDateByCurrentDate() + ".jpg";
                    BitmapUtils.saveBitmap(bitmap, strFileName, 100);

                    ImageFile imageFile = new ImageFile();
                    imageFile.imagePath = strFileName;

                    arrayList.add(imageFile);
                } else {
                    //保存图片
                    for (Bitmap bitmap : bitmaps) {
                        String strFileName = PathUtils.getPdfExtraImagePath() + File.separator + Utility.getStrDateByCurrentDate() + ".jpg";
                        BitmapUtils.saveBitmap(bitmap, strFileName, 100);

                        ImageFile imageFile = new ImageFile();
                        imageFile.imagePath = strFileName;

                        arrayList.add(imageFile);
                    }
                }
                return arrayList;
            }

            @Override
            public void onMainExecute(Object object) {
                mProgressDlg.closeProgressDlg();
                // doInBackground always returns an ArrayList of ImageFile, and this cast relies on
                // that.
                ArrayList<ImageFile> arrayList = (ArrayList<ImageFile>) object;

                // A route not listed here closes the dialog and does nothing else, and the saved
                // images stay on disk.
                if ("pdfToImage".equals(mszFrom)) {
                    PageListActivity.navThis(mCtx, "", null, arrayList);
                } else if ("pdfToLongImage".equals(mszFrom)) {
                    PdfLongImageViewerActivity.navThis(mCtx, mszFrom, szFilePath, null, arrayList);
                } else if ("importFiles".equals(mszFrom)) {
                    PageListActivity.navThis(mCtx, mszFrom, null, arrayList);
                } else if ("pdfAdjustment".equals(mszFrom)) {
                    ImageFileAdjustmentActivity.navThis(mCtx, mszFrom, "", null, arrayList);
                } else if ("pdfExtract".equals(mszFrom)) {
                    PdfExtractSelectedActivity.navThis(mCtx, mszFrom, "", arrayList);
                } else if ("pdfAntiWatermark".equals(mszFrom)) {
                    AntiWatermarkActivity.navThis(mCtx, mszFrom, null, arrayList, true);
                } else if ("pdfMerge".equals(mszFrom)) {
                    // The merge route opens no screen; it records a new PdfFile from the images
                    // and then hands the same list to the callback.
                    PdfFile.saveNewPdfFile(mszFrom, "", arrayList);
                    if (mOnHandPdfInishedCallback != null) mOnHandPdfInishedCallback.onFinished(arrayList);
                }
            }
        }, false);
    }

    /**
     * This is fired with the saved images only on the "pdfMerge" route, and with none when the
     * PDF cannot be read.
     */
    public interface IOnHandPdfFinishedCallback {
        void onFinished(List<ImageFile> imageFiles);
    }
}
