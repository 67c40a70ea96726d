package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.example.pdfmaker.activity.MulPageListEditActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.vo.ImageFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The page editor as an import opens it: rotate a page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PageEditTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A w x h photo of a grayish page with a dark text block, as the import hands it on. */
    private ImageFile page(String name, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 190, 170));
        for (int y = h / 8; y < h / 4; y++) for (int x = w / 8; x < w / 2; x++) b.setPixel(x, y, Color.rgb(30, 30, 30));
        File f = new File(app.getExternalFilesDir("temp"), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        ImageFile imageFile = new ImageFile();
        imageFile.imagePath = f.getAbsolutePath();
        return imageFile;
    }

    private Activity openEditor(String from, ImageFile... pages) throws Exception {
        ArrayList<ImageFile> list = new ArrayList<>(java.util.Arrays.asList(pages));
        Intent intent = new Intent(app, MulPageListEditActivity.class).putExtra("arrayImages", list)
                .putExtra("from", from).putExtra("subFrom", "");
        Activity a = Robolectric.buildActivity(MulPageListEditActivity.class, intent).setup().get();
        next(0);
        return a;
    }

    /** Lets the screen's background work run; answers the screen it started, if any. */
    private Intent next(int tries) throws InterruptedException {
        for (int i = 0; i <= tries * 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(100);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<ImageFile> pages(Intent intent) {
        return (ArrayList<ImageFile>) intent.getSerializableExtra("arrayImages");
    }

    @Test
    public void rotatedPageIsSavedTurned() throws Exception {
        ImageFile first = page("c.jpg", 600, 800);
        MulPageListEditActivity editor = (MulPageListEditActivity) openEditor("doc", first, page("d.jpg", 600, 800));
        editor.findViewById(R.id.ll_rotate).performClick();
        next(0);
        editor.findViewById(R.id.ll_next).performClick();

        Intent edit = next(30);
        assertNotNull(edit);
        assertEquals("from_multi_image_crop", edit.getStringExtra("from"));
        Bitmap out = BitmapFactory.decodeFile(pages(edit).get(0).getViewImagePath());
        // Turned a quarter: the 600x800 page lies on its side; the other page stays as it was.
        assertEquals(800, out.getWidth());
        assertEquals(600, out.getHeight());
        Bitmap second = BitmapFactory.decodeFile(pages(edit).get(1).getViewImagePath());
        assertEquals(600, second.getWidth());
    }
}
