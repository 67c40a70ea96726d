/*
 * Decodes, scales, rotates, tiles, watermarks and saves Android bitmaps. File decoding uses a
 * two-pass BitmapFactory pattern: a bounds-only pass fills outWidth and outHeight, a sample size
 * is worked out from them, and a second pass decodes the pixels. The tiling methods first bring
 * every image to one width, then work out a row and column grid. They build the result through
 * repeated calls to the private mixtureBitmap, and each call returns a fresh, possibly taller,
 * bitmap. EXIF helpers read or reset the orientation tag, and the save helpers write JPEG or PNG
 * to a given path or to a timestamped file in the watermark temp folder.
 */
package com.example.pdfmaker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.example.pdfmaker.vo.ConstValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BitmapUtils {
  /**
   * 调整图片角度(顺时针旋转90时angle传90, 逆时针旋转90时angle传270)
   */
  public static Bitmap adjustPhotoRotation(Bitmap bm, final int angle) {

    // A zero angle returns the same instance; any other angle returns a new bitmap, so callers
    // cannot rely on getting their own object back.
    if (angle == 0) return bm;

    Bitmap returnBm = bm;

    // With a null bitmap and a non-zero angle the rotation is skipped and null comes back.
    if (returnBm != null) {
      Matrix m = new Matrix();
      m.postRotate(angle);
      // A 90 or 270 degree matrix swaps width and height in the result; filter true smooths the
      // resampled pixels.
      bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
    }

    return bm;
  }

  public static byte[] bitmapToBytes(Bitmap bitmap) {
    if (bitmap == null) return null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // JPEG drops any alpha channel, and the quality comes from ConstValue.BITMAP_COMPRESS_QUALITY,
    // not from the caller.
    bitmap.compress(Bitmap.CompressFormat.JPEG, ConstValue.BITMAP_COMPRESS_QUALITY, baos);
    return baos.toByteArray();
  }

  public static Bitmap bytesToBitmap(byte[] array) {
    Bitmap bmp = null;
    // An empty array yields null without decoding; a null array throws at the length check.
    if (array.length > 0) {
      bmp = BitmapFactory.decodeByteArray(array, 0, array.length);
    }
    return bmp;
  }

  /**
   * options must come from a bounds-only decode so outWidth and outHeight are filled. The result
   * is always a power of two. Example: 4000x3000 with a request of 1000x1000 gives halves of
   * 2000x1500; 2000/1 and 1500/1 both exceed 1000, so the value becomes 2; then 1500/2 = 750
   * fails, so 2 is returned and the decode is 2000x1500.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {
      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      // Calculate the largest inSampleSize value that is a power of 2 and keeps both
      // height and width larger than the requested height and width.
      while ((halfHeight / inSampleSize) > reqHeight
          && (halfWidth / inSampleSize) > reqWidth) {
        inSampleSize *= 2;
      }
    }
    return inSampleSize;
  }

  /**
   * Tiles with no white gap between rows.
   */
  public static Bitmap combineBitmaps(int column, List<Bitmap> bitmaps) {
    return combineBitmaps(column, bitmaps, 0);
  }

  /**
   * Scales every input to 1400 px wide and lays the images out in rows of column images. Each
   * image outside the last row adds dashEffectWithBlackLine pixels of white band below it. Returns
   * null when the canvas cannot be allocated or a mixtureBitmap step fails.
   */
  public static Bitmap combineBitmaps(int column, List<Bitmap> bitmaps, int dashEffectWithBlackLine) {
    //part 1 将列表里的图片缩放到统一宽度
    ArrayList<Bitmap> bitmapArrayList = new ArrayList<>();
    for (Bitmap bmp : bitmaps) {
      // zoomImg keeps the aspect ratio, so a 700x500 image becomes 1400x1000.
      bitmapArrayList.add(zoomImg(bmp, 1400, 0));
    }

    //part 2 计算最终位图的宽高
    int totalWidth = 0;
    int totalHeight = 0;
    int maxHeight = 0;
    for (Bitmap bmp : bitmapArrayList) {
      if (bmp == null) continue;

      //取最宽的
      totalWidth = totalWidth <= bmp.getWidth() ? bmp.getWidth() : totalWidth;

      //取最高的
      maxHeight = maxHeight <= bmp.getHeight() ? bmp.getHeight() : maxHeight;

      //累加总高度
      totalHeight += bmp.getHeight();
    }

    //part 3 确定图片的行数和列数
    int row = 1, col = column;

    // When there are no more images than columns, all of them share one row; otherwise rows =
    // ceil(size / column), e.g. 7 images in 3 columns give 3 rows, the last holding one image.
    // column must be positive whenever the list has more images than that.
    if (column >= bitmapArrayList.size()) {

      col = bitmapArrayList.size();

    } else {

      row = bitmapArrayList.size() % column == 0 ? bitmapArrayList.size() / column : bitmapArrayList.size() / column + 1;

    }

    Bitmap finalBitmap;
    if(totalHeight==0) totalHeight = 1024;
    // Both OutOfMemoryError and exceptions such as the IllegalArgumentException for a zero width
    // (an empty list leaves col at 0) end in a null result.
    try {
      finalBitmap = Bitmap.createBitmap(1400 * col, totalHeight, Bitmap.Config.ARGB_8888);
    } catch (OutOfMemoryError outOfMemoryError) {
      return null;
    } catch (Exception e) {
      return null;
    }

    int divisor;
    int offsetY = 0;
    // mixtureBitmap copies the whole canvas into a new bitmap that is divisor pixels taller, so
    // for 4 images in 2 columns with a gap of 10 the two first-row images add 20 pixels to
    // totalHeight.
    for (int i = 0; i < row; i++) {
      int rowHeight = 0;
      for (int j = 0; j < col && (i * col + j) < bitmapArrayList.size(); j++) {
        //最后一行不加间隔
        if (i == row - 1) {
          divisor = 0;
        } else {
          divisor = dashEffectWithBlackLine;
        }
        // x steps by 1400 per column, and y is the sum of the earlier row heights including their
        // gaps.
        finalBitmap = mixtureBitmap(finalBitmap, bitmapArrayList.get(i * col + j), new PointF(j * 1400, offsetY), divisor);

        // rowHeight keeps the tallest image of this row plus its gap.
        rowHeight = Math.max(rowHeight, bitmapArrayList.get(i * col + j).getHeight() + divisor);
      }
      // offsetY advances once per row.
      offsetY += rowHeight;
    }

    return finalBitmap;
  }

  /**
   * Scales every image to the narrowest input width instead of a fixed 1400 px, and places images
   * with no gaps. Entries must be non-null because getWidth is called on each one directly.
   */
  public static Bitmap combineBitmapsByMinWidth(int column, ArrayList<Bitmap> bitmaps) {
    //part 2 计算最终位图的宽高
    int totalWidth = 0;
    int totalHeight = 0;
    int maxHeight = 0;
    float increaseWidth;
    int minWidth;
    int minWidth_temp_for_error = Integer.MAX_VALUE;
    // An image replaces the running minimum only when its width is not larger, so widths 800, 600
    // and 700 leave 600.
    for (Bitmap bmp : bitmaps) {
      //取最宽的
      totalWidth = totalWidth <= bmp.getWidth() ? bmp.getWidth() : totalWidth;

      //取最高的
      maxHeight = maxHeight <= bmp.getHeight() ? bmp.getHeight() : maxHeight;

      minWidth = minWidth_temp_for_error;

      if(minWidth < bmp.getWidth()) continue;

      minWidth_temp_for_error = bmp.getWidth();
    }

    //取所有图片中最小的宽度
    minWidth = minWidth_temp_for_error;

    int bitmapsMinWidth;
    ArrayList<Bitmap> scaledBitmaps = new ArrayList<>();
    for (int i = 0; i < bitmaps.size(); i++) {
      Bitmap mBitmap = bitmaps.get(i);

      bitmapsMinWidth = mBitmap.getWidth();

      // 求得总高度
      if(bitmapsMinWidth != minWidth) {
        Matrix m = new Matrix();
        // One factor, minWidth / width, is applied to both axes, so a 1200x900 image with minWidth
        // 600 gets 0.5 and becomes 600x450.
        increaseWidth = minWidth * 1.0f / mBitmap.getWidth() * 1.0f;
        m.setScale(increaseWidth, increaseWidth);
        // 使用缩放结果，总高度按缩放后高度计算
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);
      }
      scaledBitmaps.add(mBitmap);

      totalHeight += mBitmap.getHeight();
    }

    //part 3 确定图片的行数和列数
    int row = 1, col = column;

    if (column >= bitmaps.size()) {

      col = bitmaps.size();

    } else {

      row = bitmaps.size() % column == 0 ? bitmaps.size() / column : bitmaps.size() / column + 1;
    }

    // Width uses the smallest width; heights are the scaled ones.
    Bitmap finalBitmap = Bitmap.createBitmap(minWidth * col, totalHeight, Bitmap.Config.ARGB_8888);
    int divisor = 0;

    totalHeight = 0;
    // totalHeight is reset and reused as the y cursor. It advances by each image's height after
    // every placement, including between images in the same row, and the canvas height is exactly
    // the sum of those heights.
    for (int i = 0; i < row; i++) {
      for (int j = 0; j < col && (i * col + j) < bitmaps.size(); j++) {
        Bitmap bitmap = scaledBitmaps.get(i * col + j);
        divisor = 0;
        // A divisor of 0 means mixtureBitmap never grows the canvas here.
        finalBitmap = mixtureBitmap(finalBitmap, scaledBitmaps.get(i * col + j), new PointF(j * minWidth, totalHeight), divisor);

        totalHeight += bitmap.getHeight();
      }
    }

    return finalBitmap;
  }

  /**
   * Round-trips through JPEG at quality 20 and decodes the bytes again, giving the same dimensions
   * with lower fidelity and no alpha.
   */
  public static Bitmap compressBitmap(Bitmap image) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    image.compress(Bitmap.CompressFormat.JPEG, 20, baos);//质量压缩方法，把压缩后的数据存放到baos中
    byte[] array = baos.toByteArray();
    Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
    return bitmap;
  }

  /**
   * A missing file returns null. Images whose width plus height is at most 2000 decode at full
   * size.
   */
  public static Bitmap createCompressImage(String image) {
    if (new File(image).exists()) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // 设置为ture只获取图片大小
      options.inJustDecodeBounds = true;
      // 返回为空
      Bitmap bitmap = BitmapFactory.decodeFile(image, options);
      int width = options.outWidth;
      int height = options.outHeight;

      if (width + height <= 2000) {
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(image, options);
      }

      // The sample size is the longer side divided by 1000 in integer math, and the decoder rounds
      // non-powers of two down. For example, 4000x3000 gives 4 and decodes at 1000x750, while
      // 3000x2000 gives 3, is used as 2, and decodes at 1500x1000.
      int s = 1;
      if (width >= height) {
        s = width / 1000;
      } else {
        s = height / 1000;
      }
      options.inSampleSize = s;
      // 设置为false解析图片
      options.inJustDecodeBounds = false;
      bitmap = BitmapFactory.decodeFile(image, options);
      return bitmap;
    } else {
      return null;
    }
  }

  public static Drawable createDrawableByImgPath(String drawable) {
    return BitmapDrawable.createFromPath(drawable);
  }

  /**
   * 创建图片的缩略图
   */
  public static Bitmap createImageThumbnail(String image, int width, int height) {
    Bitmap bitmap = null;
    // A null path becomes an empty string, so the exists check returns null instead of throwing.
    if (image == null) {
      image = "";
    }
    File file = new File(image);
    if (!file.exists()) {
      return null;
    }
    BitmapFactory.Options options = null;

    options = new BitmapFactory.Options();
    // 设置只获取宽度高度信息
    options.inJustDecodeBounds = true;

    // 现在获取宽度高度
    BitmapFactory.decodeFile(image, options);

    int owidth = options.outWidth;
    int oheight = options.outHeight;

    // inJustDecodeBounds is still true here, so this decode only refreshes the bounds and bitmap
    // stays null.
    if (height > owidth || width > oheight) {
      bitmap = BitmapFactory.decodeFile(image, options);
    }
    int scaleW = 1;
    int scaleH = 1;
    // Only one factor is computed, from the longer side against the opposite requested size, so
    // square images keep a sample size of 1. Example: 3000x2000 with width 200 and height 300
    // gives scaleW = 3000/300 = 10, which the decoder uses as 8.
    if (owidth > oheight && owidth > (float) height) {
      scaleW = (int) (options.outWidth / (float) height);
    } else if (owidth < oheight && oheight > (float) width) {
      scaleH = (int) (options.outHeight / (float) width);
    }

    options.inSampleSize = Math.max(scaleH > 0 ? scaleH : 1,
        scaleW > 0 ? scaleW : 1);

    options.inJustDecodeBounds = false;

    // An OutOfMemoryError is swallowed, leaving bitmap null.
    try {
      bitmap = BitmapFactory.decodeFile(image, options);
    } catch (OutOfMemoryError e) {
    }

    return bitmap;
  }

  /**
   * reqWidth and reqHeight only steer the power-of-two sample size from calculateInSampleSize;
   * they do not set an exact output scale. Returns null if the file cannot be decoded.
   */
  public static Bitmap decodeBitmapFromFilePath(String bmp_path, int reqWidth, int reqHeight) {

    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(bmp_path, options);

    // Calculate inSampleSize
    options.inSampleSize = BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(bmp_path, options);
  }


  public static Rect getBitmapRealRect(Matrix matrix, Bitmap bitmap) {

    Rect rect = new Rect();
    return rect;
  }

  /**
   * 生成带水印的bitmap
   *
   * @param path 需要加水印的图片地址
   */
  public static Bitmap getWatermarkBitmap(Context mContext, String path, String watermark, String watermarkColor, int textSize, int alpha) {
    Bitmap bitmapOrg = BitmapFactory.decodeFile(path);
    if (bitmapOrg == null)
      return null;

    // decodeFile returns an immutable bitmap, so a mutable ARGB_8888 copy is made for the Canvas
    // to draw on.
    Bitmap newb = bitmapOrg.copy(Bitmap.Config.ARGB_8888, true);// 可以修改

    Canvas cv = new Canvas(newb);

    int newWidth = newb.getWidth();
    int newHeight = cv.getHeight();

    Paint paint = new Paint();
    // alpha becomes two hex digits placed before the caller's colour, so 128 and "#FF0000" give
    // "#80FF0000". An alpha above 255, or a colour that already has alpha, makes a string
    // parseColor rejects, and the paint falls back to black.
    String alphaString = String.format("#%02x", alpha);
    String colorHex = watermarkColor.replace("#", "");
    String colorString = alphaString + colorHex;
    try {
      paint.setColor(Color.parseColor(colorString));// 字色
    } catch (Exception e) {
      e.printStackTrace();
      paint.setColor(Color.BLACK);// 只为保证不抛出异常
    }
    paint.setAntiAlias(true);// 去除锯齿
    paint.setTextSize(Utility.dip2px(mContext, textSize));
    Rect textRec = new Rect();
    paint.getTextBounds(watermark, 0, watermark.length(), textRec);

    // Grid cells use the measured text box with each edge divided by 1.2, while the margins use
    // 1.2 times this 16 dp base.
    int marginBase = Utility.dip2px(mContext, 16);
    //创建对齐整个文字的矩阵
    RectF textRecF = new RectF(textRec.left / 1.2f, textRec.top / 1.2f, textRec.right / 1.2f , textRec.bottom / 1.2f);

    //四边形的等边长度
    float sidesLength = Math.max(textRecF.width(), textRecF.height());

    //设置文字的上下间隔
    //sidesLength - textRecF.height()：为了矩阵旋转45度后整个文字的高度
    float marginV = sidesLength - textRecF.height() + marginBase * 1.2f;

    //设置文字的左右间隔 采用居中对齐的方式
    float marginH = marginBase * 1.2f;

    //ceil:向上取整
    int horizontalNum = (int) Math.ceil(newWidth / (textRecF.width() + marginH));
    // Counts round up so the grid covers the whole bitmap; a 1080 px wide image with 200 px cells
    // and a 60 px margin gets ceil(1080/260) = 5 columns.
    int verticalNum = (int) Math.ceil(newHeight / (marginV));

    //居中对齐的起始位置的偏移量
    float hOffset = (newWidth - (textRecF.width() * horizontalNum + ((horizontalNum - 1) * marginH))) / 2;

    // The offsets centre the grid and go negative when the rounded-up grid is larger than the
    // bitmap. In the example above, 5*200 + 4*60 = 1240 gives hOffset (1080-1240)/2 = -80, so edge
    // tiles spill off the canvas.
    float vOffset = (newHeight - ((textRecF.height() * verticalNum + ((verticalNum - 1) * marginV)))) / 2;

    for (int i = 0; i < verticalNum; i++) {
      for (int i1 = 0; i1 < horizontalNum; i1++) {
        // save and restore around each tile keep its rotation local; without them the rotations
        // would add up across the grid.
        cv.save();
        //每个文字的位置：x方向 textRec.width() * i1，y方向 textRec.height() * i
        //两个格子之间还需要加一个间隔 x方向 + marginH * i1，y方向 + marginV * i

        float left = hOffset + (textRecF.width() * i1 + marginH * i1);
        float top = vOffset + (textRecF.height() * i + marginV * i);

        //绕文字中点旋转315度（顺时针）
        cv.rotate(315,  left + textRecF.width() / 2, top + textRecF.height() / 2);

        // drawText takes the baseline as y, so the bottom of the cell is passed.
        cv.drawText(watermark, 0, watermark.length(), left, top + textRecF.height(), paint);

        cv.restore();
      }
    }

    return newb;
  }

  /**
   * 在first的基础上新建一张高度增加divisor的白底图，把first画在原点，second画在fromPoint处
   */
  private static Bitmap mixtureBitmap(Bitmap first, Bitmap second, PointF fromPoint, int divisor) {
    // A null result here is fed back in by combineBitmaps as first, so one failed step makes every
    // later step and the final result null.
    if (first == null || second == null || fromPoint == null) {
      return null;
    }
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    try {
      // A new canvas is allocated on every call and first is not recycled, so peak memory holds
      // two full canvases.
      Bitmap newBitmap = Bitmap.createBitmap(first.getWidth(), first.getHeight() + divisor, Bitmap.Config.ARGB_8888);
      Canvas cv = new Canvas(newBitmap);
      // The white fill makes the divisor band and any area no image covers white instead of
      // transparent.
      cv.drawColor(Color.WHITE);
      cv.drawBitmap(first, 0, 0, paint);
      cv.drawBitmap(second, fromPoint.x, fromPoint.y, paint);
      cv.save();
      cv.restore();
      return newBitmap;
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Writes "0" (ORIENTATION_UNDEFINED) into the file's EXIF orientation tag and saves it in place;
   * the pixel data is not touched, and IO errors are only printed.
   */
  public static void setPictureDegree(String filePath) {
    ExifInterface exifInterface = null;
    try {
      exifInterface = new ExifInterface(filePath);
      exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "0");
      exifInterface.saveAttributes();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }


  /**
   * Maps EXIF orientation to clockwise degrees. Only the three pure rotations are recognised, so
   * mirrored values, a missing tag and read errors all give 0.
   */
  public static int readPictureDegree(String filePath) {
    int degree = 0;
    try {
      ExifInterface exifInterface = new ExifInterface(filePath);
      int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          degree = 90;
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          degree = 180;
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          degree = 270;
          break;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return degree;
  }

  /**
   * Same mapping read from a stream, but any Exception, not just IOException, falls back to 0.
   */
  public static int readPictureDegree(InputStream ins) {
    int degree = 0;
    try {
      ExifInterface exifInterface = new ExifInterface(ins);
      int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          degree = 90;
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          degree = 180;
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          degree = 270;
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return degree;
  }


  /**
   * Unlike adjustPhotoRotation, an OutOfMemoryError during rotation returns null instead of
   * propagating.
   */
  public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
    //旋转图片 动作
    if (null == bitmap) {
      return null;
    }

    Matrix matrix = new Matrix();
    matrix.postRotate(angle);
    try {
      return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
          matrix, true);
    } catch (OutOfMemoryError e) {
      return null;
    }
  }

  public static Bitmap rotateBitmap(int angle, Bitmap bitmap, int width, int height) {
    //旋转图片 动作
    if (null == bitmap) {
      return null;
    }

    Matrix matrix = new Matrix();
    matrix.postRotate(angle);
    try {
      return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
          matrix, true);
    } catch (OutOfMemoryError e) {
      return null;
    }
  }


  /**
   * 保存Bitmap到fullPath，注意包含后缀名
   *
   * @param quality  未使用，固定按ConstValue.BITMAP_COMPRESS_QUALITY压缩
   */

  public static String saveBitmap(Bitmap bitmap, String fullPath, int quality) {
    // An empty return means nothing was written, either because the bitmap was null or because a
    // failure was caught.
    String path = "";
    if (null == bitmap) {
      return path;
    }

    quality = ConstValue.BITMAP_COMPRESS_QUALITY;

    // With no path, a .jpg named from the time to the millisecond is placed in the watermark temp
    // folder, so two calls in the same millisecond share one file name.
    if (TextUtils.isEmpty(fullPath)) {
      SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
      fullPath = PathUtils.getImageWatermarkTempPath() + File.separator + df.format(new Date()) + ".jpg";
    }

    try {
      FileOutputStream fOut = new FileOutputStream(fullPath);
      // 将图片压缩到流中
      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
      // 关闭输出流
      fOut.close();
      // Set only after compress and close return without throwing.
      path = fullPath;
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
    } catch (Exception e) {
    }

    return path;
  }

  /**
   * 保存Bitmap到fullPath，注意包含后缀名
   *
   * @param quality  压缩品质 0~100
   */

  public static String saveBitmapPng(Bitmap bitmap, String fullPath, int quality) {
    if (TextUtils.isEmpty(fullPath)) {
      SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
      fullPath = PathUtils.getImageWatermarkTempPath() + File.separator + df.format(new Date()) + ".png";
    }

    try {
      // PNG is lossless, so quality has no effect on the output. A null bitmap throws inside this
      // try and yields an empty string.
      FileOutputStream fOut = new FileOutputStream(fullPath);
      // 将图片压缩到流中
      bitmap.compress(Bitmap.CompressFormat.PNG, quality, fOut);
      fOut.close();
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }

    // Returns fullPath only when the write succeeded; failure gives an empty string.
    return fullPath;
  }

  /**
   * 保存Bitmap到fullPath，注意包含后缀名
   *
   * @param quality  压缩品质 0~100
   */

  public static String saveBitmapWithQuality(Bitmap bitmap, String fullPath, int quality) {
    // Works like saveBitmapPng but writes JPEG at the caller's quality, which is honoured here.
    if (TextUtils.isEmpty(fullPath)) {
      SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
      fullPath = PathUtils.getImageWatermarkTempPath() + File.separator + df.format(new Date()) + ".jpg";
    }

    try {
      FileOutputStream fOut = new FileOutputStream(fullPath);
      // 将图片压缩到流中
      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
      fOut.close();
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }

    return fullPath;
  }


  /**
   * 保存拍照裁剪的结果图片，文件名带当前时间戳
   */
  public static String saveImageResultPath(Bitmap bitmap, String path) {
    // The name joins catpure_ with the current milliseconds; an empty return from saveBitmap means
    // the write failed.
    return saveBitmap(bitmap, path + File.separator + "catpure_" + System.currentTimeMillis() + ".jpg", ConstValue.BITMAP_COMPRESS_QUALITY);
  }

  /**
   * Scales both axes by newWidth / width to keep the aspect ratio, so 2800x2000 to 1400 gives 0.5
   * and 1400x1000. On OutOfMemoryError the unscaled input comes back, so the width can differ from
   * newWidth.
   */
  public static Bitmap zoomImg(Bitmap bm, int newWidth, int degree) {
    // 获得图片的宽和高
    int width = bm.getWidth();
    int height = bm.getHeight();
    // 计算缩放比例
    float scaleWidth = (float) newWidth / width;

    // 缩放图片动作
    Matrix matrix = new Matrix();
    matrix.postScale(scaleWidth, scaleWidth);
    try {
      return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      return bm;
    }
  }
}
