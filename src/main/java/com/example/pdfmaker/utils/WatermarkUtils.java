/*
 * Makes a copy of a page image with a white band added at the bottom and writes it as a JPEG,
 * either to a temporary share path or to the image's final path. VIP users skip all drawing, and
 * the shared path simply points at the existing view image. The output name comes from the owning
 * PDF's file name plus the index i. When no PDF row matches pdfId, a millisecond timestamp is used
 * instead.
 */
package com.example.pdfmaker.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WatermarkUtils {
    public static void createWatermarkImage(ImageFile imageFile, boolean bIsForPdfShare, int i) {
        if (GlobalSetting.isVip) {
            imageFile.imageSharedPath = imageFile.getViewImagePath();
            return;
        }

        try {
            Bitmap bitmap = null;
            // An in-memory anti-theft bitmap, when set, is used instead of decoding from disk. If
            // the file cannot be decoded, the method returns without setting any path.
            if (imageFile.bitmapAntiTheft != null)
                bitmap = imageFile.bitmapAntiTheft;
            else
                bitmap = BitmapFactory.decodeFile(imageFile.getViewImagePath());
            if (bitmap == null) return;

            //创建画笔
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(true);  // 设置画笔的锯齿效果
            float f;
            // For sharing, the band is 80 px and the text size is 32; otherwise they are 60 px and
            // 22. For example, a 1000x1400 page prepared for sharing becomes a 1000x1480 bitmap.
            if (bIsForPdfShare) {
                f = bitmap.getHeight() + 80;
                float width = bitmap.getWidth();
                float height = bitmap.getHeight();

                paint.setTextSize(32);
            } else {
                f = bitmap.getHeight() + 60;
                float width = bitmap.getWidth();
                float height = bitmap.getHeight();

                paint.setTextSize(22);
            }
            Bitmap watermarkBmp = Bitmap.createBitmap(bitmap.getWidth(), (int) f, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(watermarkBmp);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.save();

            PdfFile pdfFile = DBService.getInstance().queryPdfById(imageFile.pdfId);
            if (pdfFile == null) {
                pdfFile = new PdfFile();
                pdfFile.fileName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
            }

            String imageFilePath = "";
            if (bIsForPdfShare) {
                imageFile.imageSharedPath = PathUtils.getImageWatermarkTempPath() + File.separator + pdfFile.fileName + "_" + i + ".jpg";
                imageFilePath = imageFile.imageSharedPath;
            } else {
                imageFile.imagePath = PathUtils.getImageFinalRootPath() + File.separator + pdfFile.fileName + "_" + i + ".jpg";
                imageFilePath = imageFile.imagePath;
            }

            BitmapUtils.saveBitmap(watermarkBmp, imageFilePath, ConstValue.BITMAP_COMPRESS_QUALITY);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }
}
