// Stand-in for PhotoEditor (this renamed fork is not served by Maven Central here): only the members this app calls.
package ja.burhanrashid52.photoeditor2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Edits the image of a {@link PhotoEditorView}: filters are drawn through a ColorMatrix onto a new
 * bitmap that replaces the source's image (each filter starts from the unfiltered image, so
 * filters do not stack), undo restores the image before the last filter, and saveAsFile writes
 * the image shown as a PNG (".png" paths) or a JPEG.
 */
public class PhotoEditor {
    private final PhotoEditorView parentView;
    private final ImageView imageView;
    private final boolean pinchTextScalable;
    private float brushSize = 25f;
    private boolean brushDrawingMode;

    private PhotoEditor(Builder builder) {
        parentView = builder.parentView;
        imageView = parentView.getSource();
        pinchTextScalable = builder.pinchTextScalable;
    }

    public void setBrushSize(float size) {
        brushSize = size;
    }

    /** Turns finger drawing on the image on or off. */
    public void setBrushDrawingMode(boolean brushDrawingMode) {
        this.brushDrawingMode = brushDrawingMode;
    }

    /**
     * Shows the source image with the filter applied. The filter is applied to the image shown,
     * or, when that is the previous filter's output, to the image that filter started from.
     */
    public void setFilterEffect(PhotoFilter filter) {
        Bitmap shown = currentBitmap();
        if (shown == null) {
            return;
        }
        Bitmap base = (shown == parentView.filtered && parentView.unfiltered != null) ? parentView.unfiltered : shown;
        Bitmap result = filter == PhotoFilter.NONE ? base : applyColorMatrix(base, colorMatrix(filter));
        parentView.unfiltered = base;
        parentView.filtered = result;
        imageView.setImageBitmap(result);
    }

    /**
     * Undoes the last filter: when its output is still shown, the image it started from comes
     * back. Returns whether anything was undone.
     */
    public boolean undo() {
        Bitmap shown = currentBitmap();
        if (shown == null || shown != parentView.filtered || parentView.unfiltered == null) {
            return false;
        }
        imageView.setImageBitmap(parentView.unfiltered);
        parentView.filtered = null;
        parentView.unfiltered = null;
        return true;
    }

    /** Removes every view added on top of the source image. */
    public void clearAllViews() {
        for (int i = parentView.getChildCount() - 1; i >= 0; i--) {
            View child = parentView.getChildAt(i);
            if (child != imageView) {
                parentView.removeViewAt(i);
            }
        }
    }

    /**
     * Writes the image shown to imagePath, then calls the listener on the main thread: onSuccess
     * with the path, or onFailure when there is no image or it cannot be written.
     */
    public void saveAsFile(final String imagePath, final OnSaveListener onSaveListener) {
        Exception error = null;
        Bitmap bitmap = currentBitmap();
        if (bitmap == null) {
            error = new IllegalStateException("No image to save");
        } else {
            Bitmap.CompressFormat format = imagePath.toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            try (OutputStream os = new FileOutputStream(imagePath)) {
                if (!bitmap.compress(format, 100, os)) {
                    error = new IOException("Cannot encode " + imagePath);
                }
            } catch (IOException e) {
                error = e;
            }
        }
        final Exception failure = error;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure == null) {
                onSaveListener.onSuccess(imagePath);
            } else {
                onSaveListener.onFailure(failure);
            }
        });
    }

    /** The source's image as a bitmap, or null when it shows nothing. */
    private Bitmap currentBitmap() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    private static ColorMatrix colorMatrix(PhotoFilter filter) {
        ColorMatrix matrix = new ColorMatrix();
        switch (filter) {
            case CONTRAST: {
                float c = 1.5f;
                float t = 128f * (1f - c);
                matrix.set(new float[]{
                        c, 0, 0, 0, t,
                        0, c, 0, 0, t,
                        0, 0, c, 0, t,
                        0, 0, 0, 1, 0});
                break;
            }
            case GRAY_SCALE:
                matrix.setSaturation(0f);
                break;
            default:
                break;
        }
        return matrix;
    }

    private static Bitmap applyColorMatrix(Bitmap src, ColorMatrix matrix) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(out).drawBitmap(src, 0, 0, paint);
        return out;
    }

    /** Called when {@link #saveAsFile} has finished. */
    public interface OnSaveListener {
        void onSuccess(String imagePath);

        void onFailure(Exception exception);
    }

    public static class Builder {
        private final Context context;
        private final PhotoEditorView parentView;
        private boolean pinchTextScalable = true;

        public Builder(Context context, PhotoEditorView photoEditorView) {
            this.context = context;
            this.parentView = photoEditorView;
        }

        /** Whether text added to the image may be resized with two fingers. */
        public Builder setPinchTextScalable(boolean pinchTextScalable) {
            this.pinchTextScalable = pinchTextScalable;
            return this;
        }

        public PhotoEditor build() {
            return new PhotoEditor(this);
        }
    }
}
