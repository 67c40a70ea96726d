/*
 * Exercises the camera scanning flows under Robolectric. setUp writes two 600x800 JPEGs, red then
 * blue, into a fresh temp folder and names that folder in the "pdfmaker.camera" system property.
 * The tests then expect captured shots to come out red first and blue second. next waits for the
 * application's next started activity and builds it, and shoot taps capture and waits for the shot
 * counter or a new screen. The tests chain these across camera, editors and page list. They check
 * page counts, pixel colours at sample points, the A4 output size and the number of documents
 * stored in the database.
 */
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
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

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
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CameraScanTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Granting these up front keeps permission checks from stopping the camera flow at a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A new folder per test, so no shot files from an earlier test are picked up.
        File shots = Files.createTempDirectory("shots").toFile();
        // two pictures, 3:4 like the camera's frames: a red one and a blue one
        java.awt.Color[] colors = {java.awt.Color.RED, java.awt.Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            BufferedImage page = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = page.getGraphics();
            g.setColor(colors[i]);
            g.fillRect(0, 0, 600, 800);
            // Files are named 1.jpg and 2.jpg, matching the order the tests expect the shots in.
            ImageIO.write(page, "jpg", new File(shots, (i + 1) + ".jpg"));
        }
        System.setProperty("pdfmaker.camera", shots.getPath());
    }

    /**
     * Up to 600 rounds of 100 ms, about a minute; it returns silently on timeout, so a failure
     * shows up at the caller's next step.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private Activity next() throws InterruptedException {
        // peek leaves the intent in place; get on the next line then consumes it so the following
        // call sees the screen after it.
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
        // Ends when the counter shows the expected shot number or a new screen has started; the
        // ID-card flow opens its editor on the second shot instead of counting on.
        waitFor(() -> shots.getText().toString().equals(count) || shadowOf(app).peekNextStartedActivity() != null);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<ImageFile> pages(Activity editor) {
        return (ArrayList<ImageFile>) editor.getIntent().getSerializableExtra("arrayImages");
    }

    private static int color(String path, int x, int y) {
        return BitmapFactory.decodeFile(path).getPixel(x, y);
    }

    private static void assertA4(String path) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        // inJustDecodeBounds makes the decode read only the dimensions, without allocating the
        // pixels.
        assertEquals(2479, size.outWidth);
        assertEquals(3508, size.outHeight);
    }

    private static List<PdfFile> documents() {
        // Used only to count stored documents before and after a flow; list order matters in the
        // first test.
        return DBService.getInstance().searchHomePdfFile("", false);
    }

    @Test
    public void twoShotsInBatchModeBecomeATwoPageDocumentThatTwoMoreJoin() throws Exception {
        // Counting before the flow keeps documents from other tests out of the comparison.
        int before = documents().size();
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

        // 'next' renders the crops into a second editor, whose 'next' opens the document's page list
        editor.findViewById(R.id.ll_next).performClick();
        next().findViewById(R.id.ll_next).performClick();
        Activity list = next();
        assertEquals(PageListActivity.class, list.getClass());

        // two more shots from the list's add tile join the open document
        android.widget.AdapterView<?> grid = list.findViewById(R.id.galleryView);
        // The grid shows the two pages plus an add tile at index 2, the tile tapped to take more
        // shots.
        waitFor(() -> grid.getChildCount() == 3);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        camera = next();
        camera.findViewById(R.id.ll_batch_scann_container).performClick();
        shoot(camera, "1");
        shoot(camera, "2");
        camera.findViewById(R.id.photoAllView).performClick();
        next().findViewById(R.id.ll_next).performClick();
        next().findViewById(R.id.ll_next).performClick();
        list = next();
        assertEquals(PageListActivity.class, list.getClass());
        list.findViewById(R.id.backView).performClick();
        assertEquals(NewTabMainActivity.class, next().getClass());
        List<PdfFile> docs = documents();
        // Exactly one new document proves the two added shots joined the open one instead of
        // starting another.
        assertEquals(before + 1, docs.size());
        // the newest first
        assertEquals(4, DBService.getInstance().getImageFileLists(docs.get(0).id).size());
    }

    @Test
    public void closingTheCameraWithNoShotLeavesNoDocument() throws Exception {
        int before = documents().size();
        NewTabMainActivity home = Robolectric.buildActivity(NewTabMainActivity.class).setup().get();
        home.findViewById(R.id.tv_camera).performClick();
        Activity camera = next();
        camera.findViewById(R.id.backView).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(camera.isFinishing());
        // No screen may be started and no document stored when the camera closes without a shot.
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        assertEquals(before, documents().size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void idCardTwoSidesMakeOneA4Page() throws Exception {
        NewTabMainActivity home = Robolectric.buildActivity(NewTabMainActivity.class).setup().get();
        home.findViewById(R.id.ll_home_id_card).performClick();
        Activity camera = next();
        shoot(camera, "1");
        // After the first shot the tip asks for the card's back side.
        assertEquals(app.getString(R.string.back_page), ((TextView) camera.findViewById(R.id.tv_double_page_tip)).getText().toString());
        shoot(camera, "2");

        Activity editor = next();
        ArrayList<ImageFile> pages = pages(editor);
        assertEquals(1, pages.size());
        String a4 = pages.get(0).szCurrentImagePath;
        assertA4(a4);
        // the front above the middle of the page, the back below it
        assertTrue(Color.red(color(a4, 1240, 1754 - 340)) > 200);
        assertTrue(Color.blue(color(a4, 1240, 1754 + 340)) > 200);

        // 'edit' opens both sides; their 'next' puts them together again on one A4 page
        editor.findViewById(R.id.ll_edit).performClick();
        Activity sides = next();
        // Pages flagged by isAddMark are the add tile, not sides, so exactly two real pages must
        // remain.
        assertEquals(2, pages(sides).stream().filter(side -> !side.isAddMark()).count());
        sides.findViewById(R.id.ll_next).performClick();
        waitFor(sides::isFinishing);
        // The edited sides come back as the finished screen's result, which must again be a single
        // merged page.
        ArrayList<ImageFile> again = (ArrayList<ImageFile>) shadowOf(sides).getResultIntent().getSerializableExtra("arrayImages");
        assertEquals(1, again.size());
        String merged = again.get(0).getViewImagePath();
        assertA4(merged);
        assertTrue(Color.red(color(merged, 1240, 1754 - 340)) > 200);
        assertTrue(Color.blue(color(merged, 1240, 1754 + 340)) > 200);
    }

    @Test
    public void idCardSingleSidePutsEachShotOnItsOwnA4Page() throws Exception {
        NewTabMainActivity home = Robolectric.buildActivity(NewTabMainActivity.class).setup().get();
        home.findViewById(R.id.ll_home_id_card).performClick();
        Activity camera = next();
        camera.findViewById(R.id.ll_single_side).performClick();
        shoot(camera, "1");
        shoot(camera, "2");
        camera.findViewById(R.id.photoAllView).performClick();

        ArrayList<ImageFile> pages = pages(next());
        assertEquals(2, pages.size());
        for (int i = 0; i < 2; i++) {
            String a4 = pages.get(i).szCurrentImagePath;
            assertA4(a4);
            // the card in the middle of a white page
            assertTrue(Color.green(color(a4, 1240, 1754)) < 50);
            assertTrue(Color.green(color(a4, 100, 100)) > 240);
        }
    }
}
