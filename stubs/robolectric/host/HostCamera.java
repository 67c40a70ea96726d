// Stand-in for the device's back camera (absent under Robolectric): its shots are the pictures the setting pdfmaker.camera names.
package host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The setting pdfmaker.camera names one image file (every shot is that picture) or a folder (its files are shot in
 * name order, then again from the first). Without it the device has no camera. The camera is a back camera mounted at
 * 90 degrees, as on phones: a shot is the picture turned a quarter left and scaled to the size of the ImageReader the
 * capture targets, as a JPEG. Shadows (src/test/resources/robolectric.properties): Manager lists the camera, Texture
 * gives a TextureView its SurfaceTexture once it has a size, Device opens sessions, Session delivers a capture to its ImageReader targets,
 * Reader hands the delivered JPEG out as an Image.
 */
public final class HostCamera {
    private static final Map<Surface, ImageReader> READERS = Collections.synchronizedMap(new WeakHashMap<>());
    private static int shots;

    static byte[] shoot(int width, int height) {
        File source = new File(System.getProperty("pdfmaker.camera"));
        File[] files = source.isDirectory() ? source.listFiles(File::isFile) : new File[] {source};
        Arrays.sort(files);
        Bitmap scene = BitmapFactory.decodeFile(files[shots++ % files.length].getPath());
        Matrix turn = new Matrix();
        turn.postRotate(-90);
        Bitmap sensor = Bitmap.createBitmap(scene, 0, 0, scene.getWidth(), scene.getHeight(), turn, true);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(sensor, width, height, true).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        return jpeg.toByteArray();
    }

    @Implements(CameraManager.class)
    public static class Manager extends ShadowCameraManager {
        @Implementation
        protected String[] getCameraIdList() throws CameraAccessException {
            if (System.getProperty("pdfmaker.camera") != null && super.getCameraIdList().length == 0) {
                CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
                ShadowCameraCharacteristics set = Shadow.extract(back);
                set.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
                set.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
                set.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
                set.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(new Size(4032, 3024)).addOutputSize(new Size(3264, 2448))
                        .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1280, 720)).build());
                addCamera("0", back);
                shots = 0;
            }
            return super.getCameraIdList();
        }
    }

    @Implements(TextureView.class)
    public static class Texture extends ShadowTextureView {
        @RealObject TextureView view;

        @Implementation
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
            SurfaceTexture surface = view.getSurfaceTexture();
            if (surface == null && width > 0 && height > 0) {
                surface = new SurfaceTexture(false);
                view.setSurfaceTexture(surface);
                if (listener != null) listener.onSurfaceTextureAvailable(surface, width, height);
            } else if (surface != null && listener != null) {
                listener.onSurfaceTextureSizeChanged(surface, width, height);
            }
        }
    }

    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        // no handler: the calling thread's looper, as the platform does
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject CameraCaptureSession session;

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            for (Surface target : request.getTargets()) {
                ImageReader reader = READERS.get(target);
                // Targets that are not ImageReader surfaces, such as a preview's SurfaceTexture,
                // get no frame here, unlike a device camera, which fills every target of the
                // request.
                if (reader == null) continue;
                ((Reader) Shadow.extract(reader)).frames.add(shoot(reader.getWidth(), reader.getHeight()));
                // what the native reader does when a buffer arrives
                ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                        ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(reader)));
            }
            if (callback != null) {
                // Only onCaptureCompleted runs, and it gets a null TotalCaptureResult. The
                // platform also calls onCaptureStarted and passes a real result, so a callback
                // that reads the result gets null here.
                new Handler(handler != null ? handler.getLooper() : Looper.myLooper())
                        .post(() -> callback.onCaptureCompleted(session, request, null));
            }
            // Every capture returns 1 in this stub, whereas the platform's capture returns a
            // unique sequence id for each request.
            return 1;
        }
    }

    @Implements(ImageReader.class)
    public static class Reader {
        @RealObject ImageReader reader;
        final ArrayDeque<byte[]> frames = new ArrayDeque<>();

        @Implementation
        protected Surface nativeGetSurface() {
            Surface surface = new Surface();
            READERS.put(surface, reader);
            return surface;
        }

        @Implementation
        protected Image acquireLatestImage() {
            byte[] jpeg = frames.pollLast();
            frames.clear();
            return jpeg == null ? null : new Frame(reader.getWidth(), reader.getHeight(), ByteBuffer.wrap(jpeg));
        }
    }

    static class Frame extends Image {
        final int width;
        final int height;
        final ByteBuffer jpeg;

        Frame(int width, int height, ByteBuffer jpeg) {
            this.width = width;
            this.height = height;
            this.jpeg = jpeg;
        }

        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        /**
         * The timestamp is always 0 here, while the platform stamps each image with its capture
         * time.
         */
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        /**
         * Closing does nothing in this stub, so the frame stays readable. The platform's Image
         * throws IllegalStateException when it is used after close.
         */
        @Override public void close() { }

        @Override
        public Plane[] getPlanes() {
            return new Plane[] {new Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return jpeg; }
            }};
        }
    }
}
