package com.example.pdfmaker.service.createpdf.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.example.pdfmaker.service.createpdf.interfaces.OnPdfReorderedInterface;

import org.xutils.x;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * PDF helpers for an Activity.
 */
public class PDFUtils {
    /**
     * Pages whose longer side is below this many points are rendered at twice their size.
     */
    private final static int SMALL_PAGE_POINTS = 1500;

    private final Activity mActivity;

    public PDFUtils(Activity activity) {
        mActivity = activity;
    }

    /**
     * Renders every page of the PDF to a bitmap on a white background, off the main thread. The
     * PDF is read from uri when it is given, otherwise from path. The result, or the failure (for
     * example an unreadable or password-protected file), is reported on the main thread.
     */
    public void reorderPdfPages(final Uri uri, final String path, final OnPdfReorderedInterface onPdfReorderedInterface) {
        onPdfReorderedInterface.onPdfReorderStarted();
        x.task().run(new Runnable() {
            @Override
            public void run() {
                final List<Bitmap> bitmaps = renderPages(uri, path);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmaps != null) {
                            onPdfReorderedInterface.onPdfReorderCompleted(bitmaps);
                        } else {
                            onPdfReorderedInterface.onPdfReorderFailed();
                        }
                    }
                });
            }
        });
    }

    private List<Bitmap> renderPages(Uri uri, String path) {
        ParcelFileDescriptor fileDescriptor = null;
        PdfRenderer renderer = null;
        try {
            if (uri != null) {
                fileDescriptor = mActivity.getContentResolver().openFileDescriptor(uri, "r");
            } else {
                fileDescriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            }
            if (fileDescriptor == null) {
                return null;
            }
            renderer = new PdfRenderer(fileDescriptor);
            List<Bitmap> bitmaps = new ArrayList<>();
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                try {
                    int scale = Math.max(page.getWidth(), page.getHeight()) < SMALL_PAGE_POINTS ? 2 : 1;
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * scale, page.getHeight() * scale, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    bitmaps.add(bitmap);
                } finally {
                    page.close();
                }
            }
            return bitmaps;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (renderer != null) {
                renderer.close();
            }
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
