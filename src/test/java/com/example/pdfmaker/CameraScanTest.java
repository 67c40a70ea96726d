package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.example.pdfmaker.activity.MulPageListEditActivity;
import com.example.pdfmaker.activity.NewCamera2Activity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.vo.ImageFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CameraScanTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File shots = Files.createTempDirectory("shots").toFile();
        // two pictures, 3:4 like the camera's frames: a red one and a blue one
        java.awt.Color[] colors = {java.awt.Color.RED, java.awt.Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            BufferedImage page = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = page.getGraphics();
            g.setColor(colors[i]);
            g.fillRect(0, 0, 600, 800);
            ImageIO.write(page, "jpg", new File(shots, (i + 1) + ".jpg"));
        }
        System.setProperty("pdfmaker.camera", shots.getPath());
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private Activity next() throws InterruptedException {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void shoot(Activity camera, String count) throws InterruptedException {
        camera.findViewById(R.id.rl_take_image).performClick();
        TextView shots = camera.findViewById(R.id.countView);
        waitFor(() -> shots.getText().toString().equals(count) || shadowOf(app).peekNextStartedActivity() != null);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<ImageFile> pages(Activity editor) {
        return (ArrayList<ImageFile>) editor.getIntent().getSerializableExtra("arrayImages");
    }

    private static int color(String path, int x, int y) {
        return BitmapFactory.decodeFile(path).getPixel(x, y);
    }

    @Test
    public void twoShotsInBatchModeOpenThePageEditorWithBothPages() throws Exception {
        NewTabMainActivity home = Robolectric.buildActivity(NewTabMainActivity.class).setup().get();
        home.findViewById(R.id.tv_camera).performClick();
        Activity camera = next();
        assertEquals(NewCamera2Activity.class, camera.getClass());
        camera.findViewById(R.id.ll_batch_scann_container).performClick();
        shoot(camera, "1");
        shoot(camera, "2");
        camera.findViewById(R.id.photoAllView).performClick();

        Activity editor = next();
        assertEquals(MulPageListEditActivity.class, editor.getClass());
        ArrayList<ImageFile> pages = pages(editor);
        assertEquals(2, pages.size());
        // the shots in the order taken, each saved in its own file
        assertTrue(Color.red(color(pages.get(0).imagePath, 100, 100)) > 200);
        assertTrue(Color.blue(color(pages.get(1).imagePath, 100, 100)) > 200);
    }

    @Test
    public void idCardTwoSidesMakeOneA4Page() throws Exception {
        NewTabMainActivity home = Robolectric.buildActivity(NewTabMainActivity.class).setup().get();
        home.findViewById(R.id.ll_home_id_card).performClick();
        Activity camera = next();
        shoot(camera, "1");
        assertEquals(app.getString(R.string.back_page), ((TextView) camera.findViewById(R.id.tv_double_page_tip)).getText().toString());
        shoot(camera, "2");

        ArrayList<ImageFile> pages = pages(next());
        assertEquals(1, pages.size());
        String a4 = pages.get(0).szCurrentImagePath;
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(a4, size);
        assertEquals(2479, size.outWidth);
        assertEquals(3508, size.outHeight);
        // the front above the middle of the page, the back below it
        assertTrue(Color.red(color(a4, 1240, 1754 - 340)) > 200);
        assertTrue(Color.blue(color(a4, 1240, 1754 + 340)) > 200);
    }
}
