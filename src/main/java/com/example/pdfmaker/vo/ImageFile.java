/*
 * Represents one page image: a database row through the xUtils column annotations, plus transient
 * view and crop state, and it builds the page bitmap from these. The path being viewed starts as
 * imagePath. setViewImagePath moves it to a new file, keeps the old path for restoreLastImagePath,
 * and drops the cached filtered bitmap. filterImage runs the capture engine filter into that
 * cache. It can rescale the result so its aspect ratio matches the closest page ratio from
 * getPagerSize, using calculateOutSize. The save methods write JPEGs named after imagePath and
 * point the view path at them, and the whole object can also be serialized to app-private storage.
 */
package com.example.pdfmaker.vo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.helper.FilterHelper;
import com.selrarix.CaptureEngine;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.Arrays;

import org.xutils.common.util.MD5;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "image_file")
public class ImageFile implements Serializable {

    /**
     * Selects the page ratio in getPagerSize: 0 uses the image's own ratio, 1 to 5 pick a paper
     * table, and any other value falls back to A4. filterImage rescales only when this is above 0.
     */
    @Column(name = "size")
    public int size;

    public Integer numberDisplayName;

    /**
     * Fixed so that copies written by saveSerializable still deserialize after compatible changes
     * to the class.
     */
    private static final long serialVersionUID = 1L;
    public ImageFile() {
    }

    @Column(autoGen = true, isId = true, name = "id")
    public int id;

    @Column(name = "imagePath")
    public String imagePath;

    public String displayName;

    public String ablumImageId;

	public Long createTime;

    @Column(name = "lastModified")
	public Long lastModified;

    @Column(name = "pdfId")
	public String pdfId;

    @Column(name = "sort")
	public int sort;
    /**
     * 处理后的结果图片路径
     */
    @Column(name = "imageResultPath")
	public String imageResultPath;

    @Column(name = "imageFilterPath")
    public String imageFilterPath;

    @Column(name = "imageTmpPath")
    public String imageTmpPath;

    @Column(name = "filterType")
	public int filterType;

    public boolean hasClipDrag;

	public int dragTimes = 0;
	
	public int isChecked;
	
	public int checkOrder;
	
	public boolean isSelected;
	
	public boolean isShowDelIcon;
	
	public int filterTypeBackup;
	
	public String imageSharedPath;
	
	public String signaturePath;
	
	/**
	 * Unlike the transient crop fields below, this array is written by saveSerializable.
	 */
	public float[] cropRealPoints;

	/**
	 * Transient fields are skipped by Java serialization, so an object from readSerializable has
	 * these views, bitmaps and rects as null.
	 */
	public transient RectF rectF;
	
	public transient Rect cropRect;
	
	public transient float[] cropPoints;
	
	public transient float[] cropPointsOriginImage;
	
	public transient PointF[] arrayCropThumbPoints;
	
	public transient Bitmap bitmapAntiTheft;
	
	/**
	 * The thumbnail may be cleared by the garbage collector under memory pressure, so get() can
	 * return null at any time.
	 */
	public transient SoftReference<Bitmap> cropThumbBitmap;
	
	public transient ImageView imgDelete;
	
	public transient RecyclerView.ViewHolder viewHolder;
	
	public transient CropImageView cropImageView;
	
	public transient CropImageView cropImageViewForCrop;

    @Column(name = "isDoodle")
	public boolean isDoodle;

    public boolean isShowCropOverlay;
	
	public int rotateDegree;
	
	public int rotateDirection;
	
	public int lastRotateDegree = -1;
	
	public int rotateDegreeInc;
	
	public boolean hasOneRotate;
	
	public boolean hasRotate;
	
	public String szCurrentImagePath;
	
	public String szOriginImagePath;
	
	public String szOriginA4Path;
	
	public Object obj;
	
	/**
	 * Previous view path, set by setViewImagePath and put back by restoreLastImagePath; it holds
	 * only one step.
	 */
	private String szLastImagePath;

	public boolean isCheckingRectFinished;

	public boolean isSetCropRect = false;
	
	/**
	 * Cache for the filtered or resized bitmap. filterImage and resizeImage fill it, and
	 * setViewImagePath and clearBitmapFilter empty it.
	 */
	private transient Bitmap bitmapFilter;

	/**
	 * Size of the last bitmap given to filterImage, or read from the file header by getPagerSize
	 * when size is 0.
	 */
	private int bitmapWidth;
	
	private int bitmapHeight;
	
	private String szDefaultAllAutoStatus;

	/**
	 * Preview file that getFilterPreviewPath prefers over imageFilterPath.
	 */
	public String tempFilterImgPath;
	
	// 计算4边形的边长与PagerSize比例最小，并输出outSize尺寸
	public void calculateOutSize(int[] points, int[] outSize, float[] pagerSize) {
		// Picks the pagerSize entry closest to width/height, keeps the longer side and derives the
		// other from it. For 1000x1500 with A4, dst is 0.667, so 0.7071 (diff 0.040) beats 1.414
		// (diff 0.747); height is longer, so the output is {round(1500*0.7071)=1061, 1500}.
		float dst = (float)points[0] / points[1];
		float result = dst;
		// A candidate is accepted only if it lies within 1 of dst; if none does, result stays dst
		// and the size is kept apart from rounding.
		float dstSrc = 1;
		for (int i = 0; i < pagerSize.length; i++) {
			float dstTmp = pagerSize[i];
			float temp = Math.abs(dst-dstTmp);
			if(temp < dstSrc){
				dstSrc = temp;
				result = dstTmp;
			}
		}
		
		// A wider image keeps its width and gets height = width / ratio; a square or taller one
		// keeps its height and gets width = height * ratio.
		if (points[0] > points[1]) {
			outSize[0] = points[0];
			outSize[1] = Math.round(points[0]/result);
		} else {
			outSize[1] = points[1];
			outSize[0] = Math.round(points[1]*result);
		}
	}
	
	public void clearBitmapFilter(){
		bitmapFilter = null;
	}

	/**
	 * Same as the four-argument form without page-ratio scaling.
	 */
	public Bitmap filterImage(Context context, Bitmap originBitmap, boolean needFilter) {
		return filterImage(context, originBitmap, needFilter, false);
	}

	/**
	 * 是否做bitmap的宽高缩放到size比例
	 * @param useScaleWithPagerSize 统一filter前后图片尺寸为与PagerSize同比例
	 */
	public Bitmap filterImage(Context context, Bitmap originBitmap, boolean needFilter, boolean useScaleWithPagerSize) {
		// Records the input size first, so getPagerSize with size 0 can use it instead of reading
		// the file again.
		if (originBitmap == null) {
			return null;
		}
		bitmapWidth = originBitmap.getWidth();
		bitmapHeight = originBitmap.getHeight();
		// A filterType of 0 or below means no filter: the input is returned, possibly rescaled,
		// and the cache is left as it is.
		if (filterType <= 0) {
			if (useScaleWithPagerSize) {
				if (size > 0) {
					int[] outSize = new int[2];
					float[] pagerSize = getPagerSize();
					calculateOutSize(new int[]{originBitmap.getWidth(), originBitmap.getHeight()}, outSize, pagerSize);
					originBitmap = Bitmap.createScaledBitmap(originBitmap, outSize[0], outSize[1], true);
				}
			}
			return originBitmap;
		}
		// The cache is not tied to originBitmap, so with needFilter false it returns whatever was
		// filtered last, even for a different input.
		if (bitmapFilter == null || needFilter) {
			try {
				bitmapFilter = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), originBitmap.getConfig());
				CaptureEngine engine = new CaptureEngine(context);
				// The image path is recorded before the engine runs and cleared only after it
				// returns, so it stays saved if the filter call never comes back.
				SpUtils.saveTempFilterExceptionPath(imagePath);
				FilterHelper.filterImage(engine, originBitmap, bitmapFilter, filterType);	// 沒有銷毀
				SpUtils.clearTempFilterExceptionPath();
				if (useScaleWithPagerSize) {
					if (size > 0) {
						int[] outSize = new int[2];
						float[] pagerSize = getPagerSize();
						calculateOutSize(new int[]{originBitmap.getWidth(), originBitmap.getHeight()}, outSize, pagerSize);
						// Target size comes from originBitmap, which has the same dimensions,
						// because bitmapFilter was created with them.
						bitmapFilter = Bitmap.createScaledBitmap(bitmapFilter, outSize[0], outSize[1], true);
					}
				}
			} catch (OutOfMemoryError error) {
				error.printStackTrace();
				bitmapFilter = null;
				return originBitmap;
			}
		}
		return bitmapFilter;
	}

    public Bitmap getBitmap() {
        String imagePath = this.getViewImagePath();
        // Full-size decode of the current view path; decodeFile returns null when the file is
        // missing or cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        return bitmap;
    }

    /**
     * Thumbnail of the current view path, bounded by the screen's pixel size.
     */
    public Bitmap getBitmapThumb(){
		int screenHeight = PdfApplication.getContext().getResources().getDisplayMetrics().heightPixels;
		int screenWidth = PdfApplication.getContext().getResources().getDisplayMetrics().widthPixels;
		Bitmap bitmapThumb;
        String imagePath = this.getViewImagePath();
		bitmapThumb=BitmapUtils.createImageThumbnail(imagePath, screenHeight, screenWidth);
		
		return bitmapThumb;
	}
	
	/**
	 * Like getBitmapThumb, but reads getFilterPreviewPath, so the newest filter preview is shown
	 * when one exists.
	 */
	public Bitmap getBitmapThumbForSize() {
		int screenHeight = PdfApplication.getContext().getResources().getDisplayMetrics().heightPixels;
		int screenWidth = PdfApplication.getContext().getResources().getDisplayMetrics().widthPixels;
		Bitmap bitmapThumb;
		String imagePath = getFilterPreviewPath();
		bitmapThumb=BitmapUtils.createImageThumbnail(imagePath, screenHeight, screenWidth);

		return bitmapThumb;
	}

	/**
	 * Uses the same name scheme as saveBottomTempFilterImgPath and returns "" until that file
	 * exists.
	 */
	public String getBottomTempFilterImgPath(String savePath, String filterPath) {
		String bottomPath = savePath + File.separator + Utility.getLastFileName(imagePath, false) + "_bottom_" + filterPath + ".jpg";
		if (new File(bottomPath).exists()) {
			return bottomPath;
		}
		return "";
	}
	
	/**
	 * Defaults lazily to the auto string. On every call, any non-empty imageFilterPath that does
	 * not start with "/" switches the status to all, overriding setDefaultAllAutoStatus.
	 */
	public String getDefaultAllAutoStatus(){
		if (Utility.isNullOrEmpty(szDefaultAllAutoStatus)) {
			szDefaultAllAutoStatus = PdfApplication.getContext().getString(R.string.auto);
		}
		if (!Utility.isNullOrEmpty(imageFilterPath) && !imageFilterPath.startsWith("/")) {
			//如果是使用过all以后，就把状态设置为all
			szDefaultAllAutoStatus = PdfApplication.getContext().getString(R.string.all);
		}
		return szDefaultAllAutoStatus;
	}
	
	/**
	 * Filters the unrotated full image with needFilter true, so the cache is always rebuilt.
	 */
	public Bitmap getFilterBitmap(Context context) {
		Bitmap resultBitmap = getBitmap();
		if (resultBitmap != null) {
			resultBitmap = filterImage(context, resultBitmap, true);
		}	
		return resultBitmap;
	}

	/**
	 * Priority order: tempFilterImgPath, then imageFilterPath, then the view path.
	 */
	public String getFilterPreviewPath() {
		if (StringUtil.isEmpty(tempFilterImgPath)) {
			if (StringUtil.isEmpty(imageFilterPath)) {
				return getViewImagePath();
			} else {
				return imageFilterPath;
			}
		} else {
			return tempFilterImgPath;
		}
	}

	/**
	 * Returns candidate ratios for calculateOutSize. Each paper table holds a ratio and its
	 * reciprocal, so both portrait and landscape images match. For size 0 it returns {0,0} when
	 * the image bounds cannot be read.
	 */
	public float[] getPagerSize() {
		float[] pagerSize = Paper_A4;
		if (size == 0) {
			if (bitmapWidth <= 0 || bitmapHeight <= 0) {
				/*
				 * 由于不需要图片资源，这里直接通过bitmapFactory获取图片的宽度即可
				 */
				BitmapFactory.Options options = new BitmapFactory.Options();
				// With inJustDecodeBounds only the header is read, filling outWidth and outHeight
				// without allocating pixels; a failed read leaves them non-positive.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(getViewImagePath(), options);
				options.inJustDecodeBounds = false;
				bitmapWidth = options.outWidth;
				bitmapHeight = options.outHeight;
				if (bitmapWidth <= 0 || bitmapHeight <= 0) {
					pagerSize = new float[]{0, 0};
					return pagerSize;
				}
			}
			// For a 3000x4000 image this gives {0.75, 1.3333}; calculateOutSize then matches 0.75
			// exactly and keeps 3000x4000.
			pagerSize = new float[]{(float)bitmapWidth / bitmapHeight, (float)bitmapHeight / bitmapWidth};
		} else if (size == 1) {
			pagerSize = Paper_A4;
		} else if (size == 2) {
			pagerSize = Paper_A5;
		} else if (size == 3) {
			pagerSize = Paper_Business_Card;
		} else if (size == 4) {
			pagerSize = Paper_Letter;
		} else if (size == 5) {
			pagerSize = Paper_Legal;
		}

		return pagerSize;
	}

	public Bitmap getResultBitmap(Context context){
		Bitmap resultBitmap = getBitmap();
		if (resultBitmap != null) {
			// 这里先旋转图片，再进行filter
			resultBitmap = rotateImage(resultBitmap);
			resultBitmap = filterImage(context, resultBitmap, true);
		}
		return resultBitmap;
	}

	public String getTempImagePath() {
		// imageTmpPath is set by saveImageResultPathWithRotate.
		return Utility.isNullOrEmpty(imageTmpPath) ? imagePath : imageTmpPath;
	}

	public String getViewImagePath(){
		// Once set, the view path no longer follows later changes to imagePath.
		if (Utility.isNullOrEmpty(szCurrentImagePath)) {
			szCurrentImagePath = imagePath;
		}
		return szCurrentImagePath;
	}

	public boolean isAddMark(){
		// The literal "add" marks a placeholder entry rather than a real file; setIsAddMark sets
		// it.
		return "add".equals(imagePath);
	}

	public ImageFile readSerializable(Context context){
		// Returns a new object and leaves this one unchanged, or null on any failure. The file
		// name is the MD5 of imagePath, while saveSerializable uses the view path, so a saved copy
		// is found only while the two are equal.
		String fileName = MD5.md5(this.imagePath);
		FileInputStream fis = null;
		ImageFile imageFile = null;
		ObjectInputStream ois = null;
		try {
			fis = context.openFileInput(fileName);
			ois = new ObjectInputStream(fis);
			imageFile = (ImageFile) ois.readObject();
			ois.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the object stream also closes the file stream beneath it, so only one of
				// them is closed.
				if (ois != null) {
					ois.close();
				} else if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return imageFile;
	}

	/**
	 * The delete icon keeps its own size at the top right corner of the page's frame, instead of
	 * the frame's default of covering the whole page.
	 */
	public void resetDeletePosition() {
		if (imgDelete != null) {
			imgDelete.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		}
	}

	private void resetDeleteImagePos(){
	}

	/**
	 * Changes nothing and only logs: the view size, the bitmap size, and the on-screen size from
	 * the matrix scale factors (values[0] and values[4]). For example, a bitmap 1000 px wide at
	 * scale 0.5 shows as 500.
	 */
	private void resetDeleteImagePosCropView(){
		if (cropImageViewForCrop == null){
			return;
		}
		Bitmap bitmap = cropImageViewForCrop.getBitmap();
		if (bitmap == null) {
			return;
		}
		Log.d("lxy", "iv_W = " + cropImageViewForCrop.getWidth() + ", iv_H = " + cropImageViewForCrop.getHeight());
		int drawable_X = bitmap.getWidth();
		int drawable_Y = bitmap.getHeight();
		Log.d("lxy", "drawable_X = " + drawable_X + ", drawable_Y = " + drawable_Y);

		Matrix matrix = cropImageViewForCrop.getImageMatrix();
		float[] values = new float[10];
		matrix.getValues(values);

		float scale_X = values[0];//获取X轴缩放比例
		float scale_Y = values[4];//获取Y轴缩放比例
		Log.d("lxy", "scale_X = " + scale_X + ", scale_Y = " + scale_Y);

		Log.d("lxy", "caculate_W = " + (int)Math.abs(drawable_X*scale_X) + ", caculate_H = " + (int)Math.abs(drawable_Y*scale_Y));
	}

	public void resetDeletePositionForCropView(){
		if (cropImageViewForCrop == null) {
			return;
		}
		// The runnable is queued on the view's UI thread instead of running now, so the view has
		// usually been measured when its sizes are read.
		cropImageViewForCrop.post(new Runnable() {
			@Override
			public void run() {
				resetDeleteImagePosCropView();
			}
		});
	}

	/**
	 * Source order: the cached bitmap if not recycled, then the filter preview thumbnail, then the
	 * view image thumbnail.
	 */
	public Bitmap resizeImage() {
		Bitmap originBitmap;
		
		if (bitmapFilter != null && !bitmapFilter.isRecycled()) {
			originBitmap = bitmapFilter;
		} else {
			originBitmap = getBitmapThumbForSize();
			if (originBitmap == null) {
				originBitmap = getBitmapThumb();
			}
		}
		
		return resizeImage(originBitmap);
	}
	
	public Bitmap resizeImage(Bitmap originBitmap){
		if (originBitmap != null) {
			int[] outSize = new int[2];
			float[] pagerSize = getPagerSize();
			calculateOutSize(new int[]{originBitmap.getWidth(), originBitmap.getHeight()}, outSize, pagerSize);
			// A zero dimension, as when getPagerSize returns {0,0}, skips scaling and leaves the
			// cache unchanged.
			if (outSize[0] != 0 && outSize[1] != 0) {
				originBitmap = Bitmap.createScaledBitmap(originBitmap, (int)(outSize[0]), (int)(outSize[1]), true);
				// The scaled bitmap becomes the cache, so a later resizeImage() starts from it;
				// once it matches a page ratio, its size no longer changes.
				bitmapFilter = originBitmap; 
			}
		}
		
		return originBitmap;
	}

	public void restoreLastImagePath(){
		// Only one step back, and unlike setViewImagePath this does not empty the cached bitmap.
		szCurrentImagePath = szLastImagePath;
	}

	public Bitmap rotateImage(Bitmap originBitmap) {
		if (hasRotate) {
			Matrix matrix = new Matrix();
			// createBitmap with a rotation matrix sizes the result to the rotated bounds, so 90
			// degrees turns 400x600 into 600x400.
			matrix.setRotate(getRotateDegree(), originBitmap.getWidth() / 2, originBitmap.getHeight() / 2);
			originBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
		}

		return originBitmap;
	}

	public String saveBottomTempFilterImgPath(Bitmap bitmap, String savePath, String filterPath) {
		// Writes the file that getBottomTempFilterImgPath looks for.
		return BitmapUtils.saveBitmap(bitmap, savePath + File.separator + Utility.getLastFileName(imagePath, false) + "_bottom_" + filterPath + ".jpg", ConstValue.BITMAP_COMPRESS_QUALITY);
	}
	
	/**
	 * Decodes the view image, filters it with page-ratio scaling, and saves it under the filter
	 * root as the new view path. The same bitmap is then saved again with a timestamped name as
	 * the preview. If OutOfMemoryError strikes, steps already done are kept.
	 */
	public void saveImageResultFilter(Context context) {
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(getViewImagePath());
			bitmap = filterImage(context, bitmap, true, true);
			imageFilterPath = saveImageResultPath(bitmap, PathUtils.getFilterRootPath());
			setViewImagePath(imageFilterPath);
			tempFilterImgPath = saveTempFilterImgPath(bitmap, PathUtils.getFilterTempPath());
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	public String saveImageResultPath(Bitmap originBitmap, String savePath) {
		// The name depends only on imagePath, so repeated saves to the same directory overwrite
		// one file.
		return BitmapUtils.saveBitmap(originBitmap, savePath + File.separator + Utility.getLastFileName(imagePath, false) + ".jpg", ConstValue.BITMAP_COMPRESS_QUALITY);
	}

	/**
	 * Bakes the rotation into a temp file and makes it the view path. rotateDegree is reset to 0
	 * so the angle is not applied again; hasRotate stays true, so later rotateImage calls rotate
	 * by 0.
	 */
	public void saveImageResultPathWithRotate() {
		 if (hasRotate) {
			Bitmap originBitmap = BitmapFactory.decodeFile(getViewImagePath());
			int width = originBitmap.getWidth();
			int height = originBitmap.getHeight();

			Matrix matrix = new Matrix();
			matrix.setRotate(getRotateDegree(), width / 2, height / 2);
			originBitmap = Bitmap.createBitmap(originBitmap, 0, 0, width, height, matrix, true);
			imageTmpPath = saveImageResultPath(originBitmap, PathUtils.getImageTempPath());
			setViewImagePath(imageTmpPath);
			rotateDegree = 0;
		}
	 }

	public void saveSerializable(Context context) {
        // Only non-transient fields are written. MODE_PRIVATE replaces any earlier file, and any
        // exception, including a non-serializable value in obj, is only printed.
        String fileName = MD5.md5(this.getViewImagePath());
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(this);
            oos.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                } else if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	public String saveTempFilterImgPath(Bitmap bitmap, String savePath) {
		// The millisecond time is appended right after the base name, so each call creates a new
		// file.
		return BitmapUtils.saveBitmap(bitmap, savePath + File.separator + Utility.getLastFileName(imagePath, false) + System.currentTimeMillis() + ".jpg", ConstValue.BITMAP_COMPRESS_QUALITY);
	}

	public void setDefaultAllAutoStatus(String defaultAllAutoStatus) {
		szDefaultAllAutoStatus = defaultAllAutoStatus;
	}

	public void setIsAddMark(){
		imagePath = "add";
	}

	/**
	 * Sets an absolute angle, not an increment, and marks a rotation as pending.
	 */
	public void setRotateDegree(int degree) {
		hasOneRotate = false;
		hasRotate = true;
		rotateDegree = degree;
	}

	public void setViewImagePath(String viewImagePath){
		// The old path is kept for restoreLastImagePath, and the cache is dropped because it
		// belongs to the old image.
		szLastImagePath = szCurrentImagePath;
		szCurrentImagePath = viewImagePath;
		clearBitmapFilter();
	}

	public int getRotateDegree() {
		// Normalizes to 0..360: -90 gives 270, 450 gives 90, and -360 gives 360, which rotates the
		// same as 0.
		if (rotateDegree < 0) {
			return rotateDegree%360 + 360;
		} else {
			return rotateDegree%360;
		}
	}

	/**
	 * In each pair the second value is the reciprocal of the first: one portrait ratio and one
	 * landscape ratio.
	 */
	public static final float[] Paper_A4 = new float[]{0.70714283f, 1.4141414f};
	
	public static final float[] Paper_A5 = new float[]{0.7047619f, 1.418919f};
	
	public static final float[] Paper_Business_Card = new float[]{1.75f, 0.5714286f};
	
	public static final float[] Paper_Letter = new float[]{0.7741935f, 1.2916666f};
	
	public static final float[] Paper_Legal = new float[]{0.60674155f, 1.6481482f};

	@Override
	public String toString() {
		return "ImageFile{" +
				"id=" + id +
				", imagePath='" + imagePath + '\'' +
				", lastModified=" + lastModified +
				", pdfId='" + pdfId + '\'' +
				", sort=" + sort +
				", imageResultPath='" + imageResultPath + '\'' +
				", imageFilterPath='" + imageFilterPath + '\'' +
				", imageTmpPath='" + imageTmpPath + '\'' +
				", filterType=" + filterType +
				", isChecked=" + isChecked +
				", checkOrder=" + checkOrder +
				", isShowDelIcon=" + isShowDelIcon +
				", filterTypeBackup=" + filterTypeBackup +
				", imageSharedPath='" + imageSharedPath + '\'' +
				", signaturePath='" + signaturePath + '\'' +
				", rectF=" + rectF +
				", cropRect=" + cropRect +
				", cropPoints=" + Arrays.toString(cropPoints) +
				", cropRealPoints=" + Arrays.toString(cropRealPoints) +
				", cropPointsOriginImage=" + Arrays.toString(cropPointsOriginImage) +
				", bitmapAntiTheft=" + bitmapAntiTheft +
				", isShowCropOverlay=" + isShowCropOverlay +
				", rotateDegree=" + rotateDegree +
				", rotateDirection=" + rotateDirection +
				", lastRotateDegree=" + lastRotateDegree +
				", rotateDegreeInc=" + rotateDegreeInc +
				", hasOneRotate=" + hasOneRotate +
				", hasRotate=" + hasRotate +
				", szCurrentImagePath='" + szCurrentImagePath + '\'' +
				", szOriginA4Path='" + szOriginA4Path + '\'' +
				", obj=" + obj +
				", szLastImagePath='" + szLastImagePath + '\'' +
				", bitmapFilter=" + bitmapFilter +
				'}';
	}
}
