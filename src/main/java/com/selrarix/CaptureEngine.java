/*
 * Finds a document's four corners in a photo, straightens it and applies filters, using a native
 * library and two TensorFlow Lite models. The constructor loads both models and allocates their
 * direct buffers. RectangleDetectByBitmapWithOffset runs the edge model through detectImage and
 * sends its black-and-white result to hedClassification and to the native RectangleDetectByBitmap.
 * It then pushes the found corners outward from their centroid. Corner arrays hold four x,y pairs,
 * the form that WrapBitmap and CheckPerpendicular also take. Both inference paths share the
 * intValues array, and only detectImage is synchronized.
 */
package com.selrarix;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.tensorflow.lite.Interpreter;

public class CaptureEngine {

	static {
		// Runs once when the class is first used, before any native method here can be called.
		System.loadLibrary("CaptureEngine");
	}

	/**
	 * Asset paths opened by loadModelFile; each is also the fallback when its Init method gets an
	 * empty path.
	 */
	private static final String MODEL_FILE = "models/hed.tflite";
	private static final String MODEL_FILE_HED_CLASS = "models/hedclass.tflite";

	public static final int Bitmap_Types_Unknown = 0;
	public static final int Bitmap_Types_Grayscale = 1;
	public static final int Bitmap_Types_Color = 2;

	// 纸张长宽比（宽/高），用于匹配最接近的纸张尺寸
	public static final float[] Paper_Aspect = {
			0.7070707f,//竖向A4
			1.4142857f//横向A4
	};

	// 投影角度阈值，ProjectionAngleValue 超过此值视为不垂直
	public static final float PROJECTION_ANGLE_RANGE = 3.77f;

	// 去除阴影
	public final static int Filter_Remove_Shader = 1;
	// 转换为灰色
	public final static int Filter_To_Gray = Filter_Remove_Shader + 1;
	// 转换为黑白
	public final static int Filter_To_White_Black = Filter_To_Gray + 1;
	// 提升亮度
	public final static int Filter_To_Brightness = Filter_To_White_Black + 1;
	// 提升亮度并锐化
	public final static int Filter_To_Brightness_Sharp = Filter_To_Brightness + 1;
	// 提升亮度并锐化（旧版本）
	public final static int Filter_To_Brightness_Sharp_OLD = Filter_To_Brightness_Sharp + 1;

	/**
	 * Holds the 128x128 scaled edge map from the latest hedClassification call; being static, it
	 * is shared by every instance.
	 */
	public static Bitmap lastHED = null;

	/**
	 * Side length of the edge model's square input and output; intValues, both buffers and the
	 * output bitmap are sized from it.
	 */
	private int desiredSize = 256;
	/**
	 * Pixel scratch array used by both converters; the class model's 128x128 pixels fit within its
	 * 65,536 slots.
	 */
	private int[] intValues = new int[desiredSize * desiredSize];
	protected Interpreter tflite;
	protected Interpreter hed_classification;

	/**
	 * Edge model input, filled by convertBitmapToByteBuffer with RGB floats in 0..1; output buffer
	 * of the same size, of which convertOutputBufferToBitmap reads the first 256*256 floats.
	 */
	protected ByteBuffer imgData = null;
	protected ByteBuffer outImgData = null;

	/**
	 * Side of the class model's single-channel input and count of scores it outputs.
	 */
	private int hed_class_size = 128;
	private int hed_class_number = 10;
	protected ByteBuffer hedClassData = null;
	protected ByteBuffer hedClassDataOut = null;

	private Context context = null;

	/**
	 * An IOException from the first model skips loading the second; the affected interpreters and
	 * buffers then stay null and the error is only logged.
	 */
	public CaptureEngine(Context context) {
		Log.i("Helin", "".getClass().getCanonicalName());
		this.context = context;
		try{
			InitTensorFlow(context, CaptureEngine.MODEL_FILE);
			InitTensorFlowHEDClass(context, CaptureEngine.MODEL_FILE_HED_CLASS);
		}
		catch (IOException err)
		{
			Log.e("Helin", "Load model file is failed.");
			err.printStackTrace();
		}
	}

	public native String stringFromJNI();

	public native int GetVersion();

	public native int BitmapTypes(Bitmap bmp);

	/**
	 * 对图片应用 Filter_* 中的滤镜，结果写入 output
	 */
	public native int BitmapFilter(Bitmap input, Bitmap output, int filter);

	/**
	 * True when the native angle value is at most PROJECTION_ANGLE_RANGE: 3.0 passes, 4.0 fails.
	 */
	public boolean CheckPerpendicular(float[] corners) {
		if (ProjectionAngleValue(corners) > PROJECTION_ANGLE_RANGE)
			return false;
		else
			return true;
	}

	/**
	 * 按四个角点对 input 做透视变换，结果写入 dest
	 */
	public native int WrapBitmapByPoints(Bitmap input, Bitmap dest, float corners[]);
	
	/**
	 * Allocates a dw x dh ARGB_8888 target for the native warp to fill; the native return code is
	 * not passed to the caller.
	 */
	public Bitmap WrapBitmap(Bitmap src, float corners[], int dw, int dh) {
		Bitmap output = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
		WrapBitmapByPoints(src, output, corners);
		return output;
	}
	
	/**
	 * 算法方法：矩形检测，输入Bitmap位图，输出四边形的点集合
	 */
	public native int RectangleDetectByBitmap(Bitmap input, Bitmap output, float result_corners[], int hashType);

	/**
	 * 矩形检测，检测出的四个角点按 threshold 倍率从中心向外扩展后写入 points
	 *
	 * @param bitmap    需要矩形检测的图片
	 * @param points    至少8个元素的数组，用来接收计算出的矩形点阵
	 * @param threshold 角点相对中心的外扩倍率
	 * @return RectangleDetectByBitmap 的返回值，小于0表示失败
	 */
	public int RectangleDetectByBitmapWithOffset(Bitmap bitmap, float[] points, float threshold) {
		// Returns before points is touched, so the caller's array keeps its old values.
		if (bitmap == null) {
			return -1;
		}
		if (points.length < 8) {
			return -1;
		}
		// 默认取整张图片的四个角
		points[0] = 0;
		// Default corners are the whole image in order left-top, right-top, right-bottom,
		// left-bottom; the caller keeps them when native detection fails.
		points[1] = 0;
		points[2] = bitmap.getWidth();
		points[3] = 0;
		points[4] = bitmap.getWidth();
		points[5] = bitmap.getHeight();
		points[6] = 0;
		points[7] = bitmap.getHeight();
		// The edge map is passed to the native detector as its second argument; the class result
		// is only logged.
		Bitmap hed = this.detectImage(bitmap);
		int file_type = this.hedClassification(hed);
		Log.e("Helin", "type:" + file_type);

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int result_counter = 8;
		// Room for 32 floats, of which only the first eight, the four corners, are read.
		float result[] = new float[result_counter * 4];
		int ret = this.RectangleDetectByBitmap(bitmap, hed, result, 1);
		if (ret < 0) {
			return ret;
		}
		float x = 0;
		float y = 0;
		// Centroid of the four detected corners.
		for (int i = 0; i < 4; i++) {
			x += result[i * 2];
			y += result[i * 2 + 1];
		}
		x *= 0.25;
		y *= 0.25;
		// Moves each corner away from the centroid by threshold times its offset: centroid
		// (100,100), corner (60,50) and threshold 0.1 give (56,45); 0 keeps corners as found and a
		// negative value pulls them inward.
		for (int i = 0; i < 4; i++) {
			float px = result[i * 2];
			float py = result[i * 2 + 1];

			points[i * 2] = px + (px - x) * threshold;
			points[i * 2 + 1] = py + (py - y) * threshold;
		}

		return ret;
	}

	/**
	 * Writes a quality-100 JPEG; any exception, such as a missing directory, is only logged.
	 */
	void SaveBitmap(String fileName, Bitmap bitmap) {
		try {
			File imageFile = new File(fileName);
			OutputStream os = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
			os.close();
		} catch (Exception e) {
			Log.e("Helin", e.getMessage());
		}
	}

	public native int TrackBitmap(Bitmap input, float corners[]);

	/**
	 * 投影角度值，不大于PROJECTION_ANGLE_RANGE视为合法角度
	 */
	public native float ProjectionAngleValue(float corners[]);

	/**
	 * 纸张自适应：找到实际长宽比最接近的纸张尺寸，结果写入 dest_size，返回与该比例的差值
	 */
	public float MinDistanceFromPapersAspect(int[] src_size, int[] dest_size) {
		// Starts at 10, so an aspect more than 10 away from every paper keeps its own ratio.
		// Example: 1000x1500 has aspect 0.667, nearest 0.707 at distance 0.040, so dest is
		// 1061x1500 and 0.040 is returned.
		float mindistance = 10.0f;
		float current_aspect = (float) src_size[0] / (float) src_size[1];
		float target_aspect = current_aspect;
		float current_distance = 0.0f;
		for (int i = 0; i < Paper_Aspect.length; i++) {
			current_distance = Math.abs(current_aspect - Paper_Aspect[i]);
			if (current_distance < mindistance) {
				mindistance = current_distance;
				target_aspect = Paper_Aspect[i];
			}
		}
		// Keeps the longer side and derives the other from the chosen aspect.
		if (src_size[0] > src_size[1]) {
			dest_size[0] = src_size[0];
			dest_size[1] = Math.round((float) src_size[0] / target_aspect);
		} else {
			dest_size[1] = src_size[1];
			dest_size[0] = Math.round((float) src_size[1] * target_aspect);
		}
		return mindistance;
	}

	public native double ComputeBitmapSizeByPoints(float[] result_corners, int[] size);

	/**
	 * Maps the model, builds a 3-thread interpreter and allocates native-order direct buffers of
	 * 256*256*3*4 = 786,432 bytes each for input and output.
	 */
	public void InitTensorFlow(Context context, String model_path) throws IOException
	{
		if (TextUtils.isEmpty(model_path)) {
			model_path = CaptureEngine.MODEL_FILE;
		}
		MappedByteBuffer buffer = loadModelFile(context, model_path);
		// Interpreter实现基于TensorFlow Lite Native API构建的类Java API。
		// 它能够驱动TensorFlowLite操作
		// Interpreter的使用专门针对数据传递进行了优化，通过在JNI中直接操作支持原始（非盒装）
		// ByteBuffer来返回输出，并且输入可以是ByteBuffer，也可以是更快的直接缓冲区。
		Interpreter.Options opts = new Interpreter.Options();
		opts.setNumThreads(3);
		tflite = new org.tensorflow.lite.Interpreter((ByteBuffer) buffer, opts);
		imgData = ByteBuffer.allocateDirect(
				// 输入是个容量为1的batch
				// 输入宽度
				// 输入高度
				// channels
				//每个channels占用4 bytes（对应一个Float）
				1 * desiredSize * desiredSize * 3 * 32 / 8
		);
		//使用本机字节序
		imgData.order(ByteOrder.nativeOrder());
		// 算法输出Buffer
		outImgData = ByteBuffer.allocateDirect(
				// 输出是个容量为1的batch
				// 输出宽度
				// 输出高度
				// channels
				//每个channels占用4 bytes（对应一个Float）
				1 * desiredSize * desiredSize * 3 * 32 / 8
		);
		//使用本机字节序
		outImgData.order(ByteOrder.nativeOrder());
	}

	/**
	 * Same steps for the classifier: a 128*128*4 = 65,536-byte input and a 10*4 = 40-byte output
	 * of float scores.
	 */
	public void InitTensorFlowHEDClass(Context context, String model_path) throws IOException
	{
		if (TextUtils.isEmpty(model_path)) {
			model_path = CaptureEngine.MODEL_FILE_HED_CLASS;
		}
		MappedByteBuffer buffer = loadModelFile(context, model_path);
		// Interpreter实现基于TensorFlow Lite Native API构建的类Java API。
		// 它能够驱动TensorFlowLite操作
		// Interpreter的使用专门针对数据传递进行了优化，通过在JNI中直接操作支持原始（非盒装）
		// ByteBuffer来返回输出，并且输入可以是ByteBuffer，也可以是更快的直接缓冲区。
		Interpreter.Options opts = new Interpreter.Options();
		opts.setNumThreads(3);
		hed_classification = new org.tensorflow.lite.Interpreter((ByteBuffer) buffer, opts);
		hedClassData = ByteBuffer.allocateDirect(
				// 输入是个容量为1的batch
				// 输入宽度
				// 输入高度
				//单通道，每个像素占用4 bytes（对应一个Float）
				1 * hed_class_size * hed_class_size * 32 / 8
		);
		//使用本机字节序
		hedClassData.order(ByteOrder.nativeOrder());
		// 算法输出Buffer
		hedClassDataOut = ByteBuffer.allocateDirect(
				// 输出是个容量为1的batch
				// 分类数量
				//每个分类占用4 bytes（对应一个Float）
				1 * hed_class_number * 32 / 8
		);
		//使用本机字节序
		hedClassDataOut.order(ByteOrder.nativeOrder());
	}

	/**
	 * Maps only the model's byte range inside the APK, using the descriptor's start offset and
	 * declared length; openFd needs the asset stored uncompressed, and the mapping stays valid
	 * after the stream and descriptor close.
	 */
	private MappedByteBuffer loadModelFile(Context context, String modelFile) throws IOException {
		AssetFileDescriptor fileDescriptor = context.getAssets().openFd(modelFile);
		try {
			FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
			try {
				FileChannel fileChannel = inputStream.getChannel();
				long startOffset = fileDescriptor.getStartOffset();
				long declaredLength = fileDescriptor.getDeclaredLength();

				return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
			} finally {
				inputStream.close();
			}
		} finally {
			fileDescriptor.close();
		}
	}

	/**
	 * 执行深度学习
	 */
	public synchronized Bitmap detectImage(Bitmap bitmap) {
		// Null input returns null; otherwise scales to 256x256 ignoring aspect ratio, runs the
		// model and thresholds its output into a black/white bitmap.
		if (null == bitmap) {
			return null;
		}

		// Resets both buffers' positions so the input is written and the output read from the
		// start.
		imgData.clear();
		outImgData.clear();

		Bitmap tmp = Bitmap.createScaledBitmap(bitmap, desiredSize, desiredSize, true);

		//将图片放进内存
		convertBitmapToByteBuffer(tmp);

		// outputs装入输出结果
		tflite.run(imgData, outImgData);
		Bitmap output = convertOutputBufferToBitmap(outImgData);

		return output;
	}

	/**
	 * Returns the index of the highest score; null input and all-non-positive scores both yield 0.
	 */
	public int hedClassification(Bitmap bitmap) {
		if (null == bitmap) {
			return 0;
		}

		this.hedClassData.clear();
		this.hedClassDataOut.clear();

		imgData.clear();

		// Scales to the classifier's 128x128 and keeps the result in lastHED.
		this.lastHED = Bitmap.createScaledBitmap(bitmap, hed_class_size, hed_class_size, true);
		this.convertBitmapToByteBufferHEDClass(this.lastHED);

		// outputs装入输出结果
		hed_classification.run(this.hedClassData, this.hedClassDataOut);
		// Rewinds so getFloat reads from the first score.
		this.hedClassDataOut.rewind();
		int result = 0;
		float result_value = 0;
		// Strict greater-than keeps the lower index on ties; scores 0.1, 0.7, 0.2 give class 1.
		for (int k = 0; k < this.hed_class_number; k++) {
			float v = this.hedClassDataOut.getFloat();
			if (v > result_value) {
				result_value = v;
				result = k;
			}
			Log.e("Helin", "HED_Class:" + k + "=" + v);
		}

		return result;
	}

	/**
	 * Writes pixels row by row as three floats, red, green, blue, dropping alpha: 0xFF8040C0
	 * becomes about 0.502, 0.251, 0.753.
	 */
	private void convertBitmapToByteBuffer(Bitmap bitmap) {
		if (null == imgData) {
			return;
		}

		bitmap.getPixels(intValues, 0, desiredSize, 0, 0, desiredSize, desiredSize);

		imgData.rewind();

		int pixel = 0;
		for (int i = 0; i < desiredSize; ++i) {
			for (int j = 0; j < desiredSize; j++) {
				final int val = intValues[pixel++];
				imgData.putFloat(((val >> 16) & 0xFF) / 255.f);
				imgData.putFloat(((val >> 8) & 0xFF) / 255.f);
				imgData.putFloat((val & 0xFF) / 255.f);
			}
		}
	}

	/**
	 * Uses only the low byte (blue) of each pixel as one gray value; on the black/white edge map
	 * black gives 0.0 and white 1.0.
	 */
	private void convertBitmapToByteBufferHEDClass(Bitmap bitmap) {
		if (null == imgData) {
			return;
		}

		bitmap.getPixels(intValues, 0, hed_class_size, 0, 0, hed_class_size, hed_class_size);

		hedClassData.rewind();

		int pixel = 0;
		for (int i = 0; i < hed_class_size; ++i) {
			for (int j = 0; j < hed_class_size; j++) {
				final float val = intValues[pixel++]&0xFF;
				hedClassData.putFloat(val/255.0f);
			}
		}
	}

	/**
	 * 拿到输出数据，转化为我们的识别结果
	 */
	private Bitmap convertOutputBufferToBitmap(ByteBuffer outputData) {
		// Reads 256*256 floats in order; positive values become opaque white, zero and negatives
		// opaque black.
		if (null == outputData) {
			return null;
		}

		outputData.rewind();
		Bitmap output = Bitmap.createBitmap(desiredSize, desiredSize, Bitmap.Config.ARGB_8888);

		int[] intVal = new int[desiredSize * desiredSize];
		for (int i = 0; i < desiredSize * desiredSize; i++) {
			float val = outputData.getFloat();
			if (val > 0) {
				intVal[i] = 0xFFFFFFFF;
			} else {
				intVal[i] = 0xFF000000;
			}
		}
		output.setPixels(intVal, 0, desiredSize, 0, 0, desiredSize, desiredSize);
		return output;
	}

	public Context getContext() {
		return context;
	}

	public native void SetDebugMode(int mode);

	public native int GetDebugMode();
}
