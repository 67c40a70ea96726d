/*
 * Drives CaptureEngine on a synthetic 800x800 photo. Native graphics mode makes setPixel and
 * getPixel work on real pixels. One test computes the output size from four corners, warps the
 * quad to an explicit size, and snaps a size to a paper aspect. The other runs three filters
 * through FilterHelper into caller-allocated bitmaps of the input size.
 */
package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.example.pdfmaker.view.helper.FilterHelper;
import com.selrarix.CaptureEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The perspective warp from four corners, the size from corners, and the filters, through the app's engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WarpFilterTest {
    /**
     * JUnit creates a new test instance per test, so each test gets its own engine.
     */
    private final CaptureEngine engine = new CaptureEngine(RuntimeEnvironment.getApplication());

    /** 800x800 white with a red square from (200,200) to (600,600); its left half darker (a shadow). */
    private static Bitmap photo() {
        Bitmap b = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 800; y++) {
            for (int x = 0; x < 800; x++) {
                boolean red = x >= 200 && x < 600 && y >= 200 && y < 600;
                // Left of x = 400 everything is darker (160) and right of it lighter (230). The
                // red square straddles that line: (480,480) is red 230, while (300,300) is red
                // 160.
                int l = x < 400 ? 160 : 230;
                b.setPixel(x, y, red ? Color.rgb(l, 0, 0) : Color.rgb(l, l, l));
            }
        }
        return b;
    }

    @Test
    public void warpMapsTheQuadOntoTheWholeOutputAtTheSizeOfItsEdges() {
        // Four x,y corners clockwise from top-left, forming a 320-pixel square inside the red
        // square. Both edges are 560 - 240 = 320, so the computed size is 320x320.
        float[] corners = {240, 240, 560, 240, 560, 560, 240, 560};
        int[] size = new int[2];
        engine.ComputeBitmapSizeByPoints(corners, size);
        assertEquals(320, size[0]);
        assertEquals(320, size[1]);
        // The warp uses the given 40x30, not the computed size, and maps the quad over the whole
        // output. Pixel (2,2) comes from about (256,261), red 160 with green 0. Pixel (38,28)
        // comes from about (544,539), red 230.
        Bitmap out = engine.WrapBitmap(photo(), corners, 40, 30);
        assertEquals(40, out.getWidth());
        assertEquals(30, out.getHeight());
        assertEquals(0, Color.green(out.getPixel(2, 2)));
        assertTrue(Color.red(out.getPixel(38, 28)) > 200);
        // Paper aspect: 1000x1400 is near A4 and keeps its long side.
        int[] paper = new int[2];
        // A4 is 210:297 (about 0.707), close to 1000/1400 (about 0.714). The long side stays 1400
        // and the width becomes 1400 x 210 / 297, about 989.9, so 990.
        engine.MinDistanceFromPapersAspect(new int[]{1000, 1400}, paper);
        assertEquals(990, paper[0]);
        assertEquals(1400, paper[1]);
    }

    @Test
    public void filtersGrayBlackWhiteAndShadowRemoval() {
        Bitmap in = photo();
        Bitmap gray = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        FilterHelper.filterImage(engine, in, gray, CaptureEngine.Filter_To_Gray);
        // (480,480) lies in the red square, so equal channels show the colour was replaced by
        // gray.
        int g = gray.getPixel(480, 480);
        assertTrue(Color.red(g) == Color.green(g) && Color.green(g) == Color.blue(g));

        Bitmap bw = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        FilterHelper.filterImage(engine, in, bw, CaptureEngine.Filter_To_White_Black);
        // (40,40) is shadowed paper (160) and (760,760) lit paper (230), and both turn white.
        // (400,400) is red 230 with no green or blue, and turns black.
        assertEquals(Color.WHITE, bw.getPixel(40, 40));
        assertEquals(Color.WHITE, bw.getPixel(760, 760));
        assertEquals(Color.BLACK, bw.getPixel(400, 400));

        // The shadowed and the lit paper both come out white.
        Bitmap even = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        FilterHelper.filterImage(engine, in, even, CaptureEngine.Filter_Remove_Shader);
        // (40,40) is shadowed gray 160 and (760,40) lit gray 230. Blue above 240 on both shows the
        // shadow was evened out.
        assertTrue(Color.blue(even.getPixel(40, 40)) > 240);
        assertTrue(Color.blue(even.getPixel(760, 40)) > 240);
    }
}
