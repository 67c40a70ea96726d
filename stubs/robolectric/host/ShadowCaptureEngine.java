// Stand-in for libCaptureEngine (native, absent) and the absent edge models behind com.selrarix.CaptureEngine: plain code over the bitmap's pixels.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.selrarix.CaptureEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Filters (1 remove shadows, 2 gray, 3 black and white, 4 brighter, 5 brighter and sharper, 6 the older brighter and
 * sharper), the perspective warp of a four-corner quad (LT, RT, RB, LB) onto a rectangle, the quad's size, and a
 * gray/colour test. Without the edge models, detection answers the whole image's corners.
 */
@Implements(CaptureEngine.class)
public class ShadowCaptureEngine {

    @Implementation
    protected int BitmapFilter(Bitmap input, Bitmap output, int filter) {
        int w = input.getWidth();
        int h = input.getHeight();
        int[] px = new int[w * h];
        input.getPixels(px, 0, w, 0, 0, w, h);
        if (filter == 1 || filter == 3 || filter == 5) {
            evenLight(input, px, w, h);
        }
        if (filter == 2 || filter == 3) {
            for (int i = 0; i < px.length; i++) {
                int y = luma(px[i]);
                px[i] = Color.rgb(y, y, y);
            }
        }
        if (filter == 3) {
            int t = otsu(px);
            for (int i = 0; i < px.length; i++) {
                px[i] = (px[i] & 0xff) > t ? Color.WHITE : Color.BLACK;
            }
        }
        if (filter >= 4) {
            // Brighter: each channel lifted by a gamma of 0.7 (mid gray 128 becomes 157).
            int[] lut = new int[256];
            for (int v = 0; v < 256; v++) lut[v] = (int) Math.round(255 * Math.pow(v / 255.0, 0.7));
            for (int i = 0; i < px.length; i++) {
                int c = px[i];
                px[i] = Color.rgb(lut[Color.red(c)], lut[Color.green(c)], lut[Color.blue(c)]);
            }
        }
        if (filter >= 5) {
            px = sharpen(px, w, h);
        }
        output.setPixels(px, 0, w, 0, 0, w, h);
        return 0;
    }

    /** Divides each pixel by the page's light there (the brightest nearby, from a coarse grid): shadows go, paper turns white. */
    private static void evenLight(Bitmap input, int[] px, int w, int h) {
        int gw = Math.max(1, w / 32);
        int gh = Math.max(1, h / 32);
        Bitmap small = Bitmap.createScaledBitmap(input, gw, gh, true);
        int[] s = new int[gw * gh];
        small.getPixels(s, 0, gw, 0, 0, gw, gh);
        int[] light = new int[gw * gh];
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                int max = 1;
                for (int dy = -3; dy <= 3; dy++) {
                    for (int dx = -3; dx <= 3; dx++) {
                        int xx = Math.min(gw - 1, Math.max(0, x + dx));
                        int yy = Math.min(gh - 1, Math.max(0, y + dy));
                        max = Math.max(max, luma(s[yy * gw + xx]));
                    }
                }
                light[y * gw + x] = Color.rgb(max, max, max);
            }
        }
        Bitmap grid = Bitmap.createBitmap(light, gw, gh, Bitmap.Config.ARGB_8888);
        int[] bg = new int[w * h];
        Bitmap.createScaledBitmap(grid, w, h, true).getPixels(bg, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int l = Math.max(1, bg[i] & 0xff);
            int c = px[i];
            px[i] = Color.rgb(Math.min(255, Color.red(c) * 255 / l), Math.min(255, Color.green(c) * 255 / l),
                    Math.min(255, Color.blue(c) * 255 / l));
        }
    }

    private static int luma(int c) {
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    /** The gray level that best splits the (gray) pixels into ink and paper. */
    private static int otsu(int[] px) {
        int[] hist = new int[256];
        for (int c : px) hist[c & 0xff]++;
        long sum = 0;
        for (int i = 0; i < 256; i++) sum += (long) i * hist[i];
        long sumB = 0;
        int wB = 0;
        double best = -1;
        int t = 127;
        for (int i = 0; i < 256; i++) {
            wB += hist[i];
            if (wB == 0) continue;
            int wF = px.length - wB;
            if (wF == 0) break;
            sumB += (long) i * hist[i];
            double mB = (double) sumB / wB;
            double mF = (double) (sum - sumB) / wF;
            double between = (double) wB * wF * (mB - mF) * (mB - mF);
            if (between > best) {
                best = between;
                t = i;
            }
        }
        return t;
    }

    /** 3x3 sharpening: 5 times the pixel less its four neighbours, per channel. */
    private static int[] sharpen(int[] px, int w, int h) {
        int[] out = px.clone();
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                int[] n = {px[i - 1], px[i + 1], px[i - w], px[i + w]};
                int r = 5 * Color.red(px[i]);
                int g = 5 * Color.green(px[i]);
                int b = 5 * Color.blue(px[i]);
                for (int c : n) {
                    r -= Color.red(c);
                    g -= Color.green(c);
                    b -= Color.blue(c);
                }
                out[i] = Color.rgb(clamp(r), clamp(g), clamp(b));
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /** Maps the quad (LT, RT, RB, LB in input pixels) onto the whole of dest. */
    @Implementation
    protected int WrapBitmapByPoints(Bitmap input, Bitmap dest, float[] corners) {
        float w = dest.getWidth();
        float h = dest.getHeight();
        Matrix matrix = new Matrix();
        if (!matrix.setPolyToPoly(corners, 0, new float[]{0, 0, w, 0, w, h, 0, h}, 0, 4)) {
            return -1;
        }
        new Canvas(dest).drawBitmap(input, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return 0;
    }

    /** size = {longer of top and bottom edge, longer of left and right edge}; answers width / height. */
    @Implementation
    protected double ComputeBitmapSizeByPoints(float[] c, int[] size) {
        size[0] = Math.round(Math.max(dist(c, 0, 1), dist(c, 3, 2)));
        size[1] = Math.round(Math.max(dist(c, 0, 3), dist(c, 1, 2)));
        return size[1] == 0 ? 0 : (double) size[0] / size[1];
    }

    private static float dist(float[] c, int a, int b) {
        return (float) Math.hypot(c[a * 2] - c[b * 2], c[a * 2 + 1] - c[b * 2 + 1]);
    }

    /** Without the edge models, the page is the whole image. */
    @Implementation
    protected int RectangleDetectByBitmap(Bitmap input, Bitmap output, float[] result, int hashType) {
        float w = input.getWidth();
        float h = input.getHeight();
        System.arraycopy(new float[]{0, 0, w, 0, w, h, 0, h}, 0, result, 0, 8);
        return 0;
    }

    /** The edge model is absent: an empty (black) 256x256 edge map. */
    @Implementation
    protected Bitmap detectImage(Bitmap bitmap) {
        if (bitmap == null) return null;
        Bitmap out = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        out.eraseColor(Color.BLACK);
        return out;
    }

    /** The classifier model is absent: class 0. */
    @Implementation
    protected int hedClassification(Bitmap bitmap) {
        return 0;
    }

    /** 1 when every pixel is gray (channels within 16 of each other), else 2 (colour). */
    @Implementation
    protected int BitmapTypes(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        for (int c : px) {
            int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
            if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 16) return CaptureEngine.Bitmap_Types_Color;
        }
        return CaptureEngine.Bitmap_Types_Grayscale;
    }
}
