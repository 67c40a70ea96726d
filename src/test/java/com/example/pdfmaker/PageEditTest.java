/*
 * Exercises the multi-page editor MulPageListEditActivity and the single-page editor CutActivity
 * under Robolectric, with native graphics on a fixed phone-sized screen. photo draws page JPEGs
 * into the app's external files dirs. Each test opens an editor with an intent carrying the pages
 * as arrayImages and taps its controls. It then calls next to pump the main looper until the
 * editor starts its next screen, and that screen's arrayImages are decoded to check size, colour
 * and count. The camera and gallery are fed through the pdfmaker.camera and pdfmaker.gallery
 * system properties, which noDevicePictures clears after each test.
 */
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
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.pdfmaker.activity.Cut2Activity;
import com.example.pdfmaker.activity.CutActivity;
import com.example.pdfmaker.activity.ImportActivity;
import com.example.pdfmaker.activity.MulPageListEditActivity;
import com.example.pdfmaker.activity.NewCamera2Activity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.ClickUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The page editor as the import, the camera and the doc list open it: rotate, crop, delete, retake, rename; remove shadows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PageEditTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noDevicePictures() {
        System.clearProperty("pdfmaker.camera");
        System.clearProperty("pdfmaker.gallery");
    }

    /** A w x h photo in dir of a page of the given paper colour with a dark text block. */
    private static File photo(File dir, String name, int w, int h, int paper) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(paper);
        // The dark block spans x w/8..w/2 and y h/8..h/4, end excluded; for 600x800 that is x
        // 75..299 and y 100..199, which the crop test relies on.
        for (int y = h / 8; y < h / 4; y++) for (int x = w / 8; x < w / 2; x++) b.setPixel(x, y, Color.rgb(30, 30, 30));
        File f = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            // JPEG at quality 95 is lossy, so colour checks below use thresholds, never exact
            // values.
            b.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        return f;
    }

    /** A grayish page photo, as the import hands it on. */
    private ImageFile page(String name, int w, int h) throws Exception {
        ImageFile imageFile = new ImageFile();
        // Every page made here has the same greyish paper (200,190,170) and lives in the temp
        // external files dir.
        imageFile.imagePath = photo(app.getExternalFilesDir("temp"), name, w, h, Color.rgb(200, 190, 170)).getAbsolutePath();
        return imageFile;
    }

    private Intent editor(String from, PdfFile pdf, ImageFile... pages) {
        ArrayList<ImageFile> list = new ArrayList<>(java.util.Arrays.asList(pages));
        // The editor reads arrayImages, from, subFrom and pdfFile. As the tests show, from decides
        // where Next leads: doc goes on to a screen tagged from_multi_image_crop, and pageList
        // goes to PageListActivity.
        return new Intent(app, MulPageListEditActivity.class).putExtra("arrayImages", list)
                .putExtra("from", from).putExtra("subFrom", "").putExtra("pdfFile", pdf);
    }

    private MulPageListEditActivity openEditor(String from, PdfFile pdf, ImageFile... pages) throws Exception {
        return openEditor(editor(from, pdf, pages));
    }

    private MulPageListEditActivity openEditor(Intent intent) throws Exception {
        MulPageListEditActivity a = Robolectric.buildActivity(MulPageListEditActivity.class, intent).setup().get();
        // next(0) idles the looper once so the page views exist before a test touches them; any
        // screen started during setup is taken off the queue and dropped.
        next(0);
        return a;
    }

    /** The screen the intent starts, set up. */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Fails at once if the intent targets a different screen than the one expected.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Bitmap saved(ImageFile page) {
        // Reads the file at getViewImagePath, the path the tests treat as the edited page's
        // result.
        return BitmapFactory.decodeFile(page.getViewImagePath());
    }

    /** Lets the screen's background work run; answers the screen it started, if any. */
    private Intent next(int tries) throws InterruptedException {
        // Runs tries*10+1 rounds, each an idle plus a 100 ms sleep: next(30) waits about 3 s and
        // next(0) makes a single round. The first started intent found is returned, otherwise
        // null.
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
        // arrayImages travels as a Serializable ArrayList, hence the unchecked cast.
        return (ArrayList<ImageFile>) intent.getSerializableExtra("arrayImages");
    }

    @Test
    public void rotatedPageIsSavedTurned() throws Exception {
        ImageFile first = page("c.jpg", 600, 800);
        MulPageListEditActivity editor = openEditor("doc", null, first, page("d.jpg", 600, 800));
        editor.findViewById(R.id.ll_rotate).performClick();
        next(0);
        editor.findViewById(R.id.ll_next).performClick();

        Intent edit = next(30);
        assertNotNull(edit);
        // Next from a doc editor hands the pages on tagged from_multi_image_crop.
        assertEquals("from_multi_image_crop", edit.getStringExtra("from"));
        Bitmap out = BitmapFactory.decodeFile(pages(edit).get(0).getViewImagePath());
        // Turned a quarter: the 600x800 page lies on its side; the other page stays as it was.
        assertEquals(800, out.getWidth());
        assertEquals(600, out.getHeight());
        Bitmap second = BitmapFactory.decodeFile(pages(edit).get(1).getViewImagePath());
        assertEquals(600, second.getWidth());
    }

    @Test
    public void rotateOutsideCropModeShowsAndSavesTheTurn() throws Exception {
        // the doc list's 'Edit' opens the editor outside crop mode
        ImageFile first = page("r.jpg", 600, 800);
        MulPageListEditActivity editor = openEditor("pageList", null, first, page("s.jpg", 600, 800));
        editor.findViewById(R.id.ll_rotate).performClick();
        next(0);
        // Outside crop mode the turn shows at once: the displayed bitmap becomes wider than tall.
        Bitmap shown = first.cropImageView.getBitmap();
        assertTrue(shown.getWidth() > shown.getHeight());
        editor.findViewById(R.id.ll_next).performClick();

        Intent list = next(30);
        assertEquals(PageListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(800, saved(pages(list).get(0)).getWidth());
        assertEquals(600, saved(pages(list).get(1)).getWidth());
    }

    @Test
    public void turnInCropModeThenOutsideAddsUp() throws Exception {
        ImageFile first = page("t.jpg", 600, 800);
        MulPageListEditActivity editor = openEditor("pageList", null, first, page("u.jpg", 600, 800));
        editor.findViewById(R.id.ll_crop).performClick();
        editor.findViewById(R.id.ll_rotate_left).performClick();
        next(0);
        editor.findViewById(R.id.cv_crop_finish).performClick();
        View cropBar = editor.findViewById(R.id.ll_crop_container);
        // Finishing the crop hides the crop bar later, so the looper is pumped, up to 300 rounds,
        // until the bar is gone before the next turn.
        for (int i = 0; i < 300 && cropBar.getVisibility() == View.VISIBLE; i++) next(0);
        editor.findViewById(R.id.ll_rotate).performClick();
        next(0);
        editor.findViewById(R.id.ll_next).performClick();

        // a quarter turn in crop mode and one outside make a half turn: the page stands upright again
        Bitmap out = saved(pages(next(30)).get(0));
        assertEquals(600, out.getWidth());
        assertEquals(800, out.getHeight());
    }

    /** Drags one corner of the crop polygon to a point of the bitmap. */
    private static void drag(CropImageView view, int corner, float x, float y) {
        // from holds the polygon corners in view coordinates as x,y pairs indexed by corner. The
        // target is given in bitmap pixels and mapped into view coordinates through the image
        // matrix.
        float[] from = view.getPolygonViewCropPointsOrigin();
        float[] to = {x, y};
        Matrix m = view.getImageMatrix();
        m.mapPoints(to);
        long t = SystemClock.uptimeMillis();
        // the finger lands just inside the corner, which may lie on the view's edge
        float x0 = from[corner * 2] + (from[corner * 2] > view.getWidth() / 2f ? -10 : 10);
        float y0 = from[corner * 2 + 1] + (from[corner * 2 + 1] > view.getHeight() / 2f ? -10 : 10);
        // Down just inside the corner, move to the target, up at the target, with the events 20 ms
        // apart.
        float[][] path = {{x0, y0}, to, to};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], path[i][0], path[i][1], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void cropWithFourDraggedCornersSavesTheCroppedPage() throws Exception {
        ImageFile first = page("k.jpg", 600, 800);
        MulPageListEditActivity editor = openEditor("doc", null, first);
        // Dragging corners 0..3 to (100,100), (500,100), (500,500), (100,500) and expecting a 400
        // px square shows they run top-left, top-right, bottom-right, bottom-left.
        CropImageView crop = first.cropImageViewForCrop;
        drag(crop, 0, 100, 100);
        drag(crop, 1, 500, 100);
        drag(crop, 2, 500, 500);
        drag(crop, 3, 100, 500);
        editor.findViewById(R.id.ll_next).performClick();

        Bitmap out = saved(pages(next(30)).get(0));
        // 500-100 = 400 px each way; the delta of 2 allows for rounding in the crop.
        assertEquals(400, out.getWidth(), 2);
        assertEquals(400, out.getHeight(), 2);
        // the text block (75..300 x 100..200 of the photo) now starts at the page's top left corner
        assertTrue(Color.red(out.getPixel(20, 20)) < 80);
        // (300,300) of the crop is (400,400) of the photo, outside the text block, so it must be
        // the light paper.
        assertTrue(Color.red(out.getPixel(300, 300)) > 160);
    }

    @Test
    public void deletedLastPageIsLeftOut() throws Exception {
        // the page editor after the import's crop step
        ImageFile first = page("x.jpg", 600, 800);
        MulPageListEditActivity editor = openEditor(editor("from_multi_image_crop", null, first, page("y.jpg", 600, 800))
                .putExtra("isEdit", true));
        // Pages right to the second page before deleting it.
        editor.findViewById(R.id.img_page_right).performClick();
        next(0);
        // The editor fills in a delete button on each ImageFile of its intent's list; the confirm
        // dialog's tv_delete completes the deletion.
        pages(editor.getIntent()).get(1).imgDelete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        next(0);
        // The counter reads current/total, so one page left reads 1/1.
        assertEquals("1/1", ((TextView) editor.findViewById(R.id.tv_numbers)).getText().toString());
        editor.findViewById(R.id.ll_next).performClick();

        ArrayList<ImageFile> left = pages(next(30));
        assertEquals(1, left.size());
        assertEquals(first.imagePath, left.get(0).imagePath);
    }

    @Test
    public void retakeAddsTheCameraShot() throws Exception {
        File shot = photo(app.getExternalFilesDir("shots"), "shot.jpg", 600, 800, Color.BLUE);
        // The camera screen takes the file named by this property as its shot; CAMERA is granted
        // before retake is tapped.
        System.setProperty("pdfmaker.camera", shot.getPath());
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        MulPageListEditActivity editor = openEditor("doc", null, page("z.jpg", 600, 800));
        editor.findViewById(R.id.ll_retake).performClick();
        Intent toCamera = next(0);
        assertEquals("addEdit", toCamera.getStringExtra("from"));
        NewCamera2Activity camera = open(NewCamera2Activity.class, toCamera);
        camera.findViewById(R.id.rl_take_image).performClick();
        // The camera finishes after the shot; its result is then delivered to the editor by hand
        // with receiveResult, because the two activities are built separately.
        for (int i = 0; i < 300 && !camera.isFinishing(); i++) next(0);
        shadowOf(editor).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        next(0);
        editor.findViewById(R.id.ll_next).performClick();

        ArrayList<ImageFile> edited = pages(next(30));
        // Retake in this flow adds the shot as a second page and keeps the first.
        assertEquals(2, edited.size());
        Bitmap added = saved(edited.get(1));
        // the blue shot, at the camera's size
        assertTrue(Color.blue(added.getPixel(added.getWidth() * 3 / 4, added.getHeight() * 3 / 4)) > 200);
    }

    @Test
    public void aShotAddedWhereTheAddTileStandsGoesBeforeIt() throws Exception {
        System.setProperty("pdfmaker.camera", photo(app.getExternalFilesDir("shots"), "tile.jpg", 600, 800, Color.BLUE).getPath());
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        MulPageListEditActivity editor = openEditor("pageList", null, page("t.jpg", 600, 800));
        editor.findViewById(R.id.ll_retake).performClick();
        Intent toCamera = next(0);
        NewCamera2Activity camera = open(NewCamera2Activity.class, toCamera);
        camera.findViewById(R.id.rl_take_image).performClick();
        for (int i = 0; i < 300 && !camera.isFinishing(); i++) next(0);
        shadowOf(editor).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        next(0);
        // The first child of the menu container must be fully opaque, the sign that the page menu
        // shows.
        View menu = ((android.view.ViewGroup) editor.findViewById(R.id.ll_menu_container)).getChildAt(0);
        TextView numbers = editor.findViewById(R.id.tv_numbers);
        // the new page shows, with its menu, and the page before it is the first, not the add tile
        assertEquals("2/2 " + menu.getAlpha(), "2/2 1.0", numbers.getText() + " " + menu.getAlpha());
        editor.findViewById(R.id.img_page_left).performClick();
        next(0);
        assertEquals("1/2 1.0", numbers.getText() + " " + menu.getAlpha());
    }

    @Test
    public void titleRenameRenamesTheDocument() throws Exception {
        // an ID card document opened from its page list: the title shows a new file name
        ImageFile first = page("t.jpg", 600, 800);
        // The document is stored first, so that the rename can be checked in DBService by its id.
        PdfFile pdf = PdfFile.saveNewPdfFile("", "", new ArrayList<>(java.util.Arrays.asList(first)));
        MulPageListEditActivity editor = openEditor("scanIdCard", pdf, first);
        TextView title = editor.findViewById(R.id.txv_common_title);
        title.performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.fileNameEditText)).setText("Trip receipts");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmView).performClick();

        assertEquals("Trip receipts", title.getText().toString());
        assertEquals("Trip receipts", DBService.getInstance().queryPdfById(pdf.id).fileName);
        editor.findViewById(R.id.ll_next).performClick();
        // Next passes the new name on in the fileName extra.
        assertEquals("Trip receipts", next(30).getStringExtra("fileName"));
    }

    /** The nearest parent of the text that reacts to a tap. */
    private static View tappable(View root, String text) {
        // Walks up from the first view showing the text until one has a click listener; it throws
        // if the text is not found or no ancestor is clickable.
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View v = found.get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    @Test
    public void removeShadowsToolFiltersTheImportedPages() throws Exception {
        File gallery = new File(app.getExternalFilesDir(null), "gallery/Camera");
        gallery.mkdirs();
        photo(gallery, "a.jpg", 600, 800, Color.rgb(150, 150, 140));
        photo(gallery, "b.jpg", 600, 800, Color.rgb(150, 150, 140));
        // Two grey photos sit in gallery/Camera; the property names their parent dir, and
        // host.GalleryProvider answers queries on the MediaStore authority.
        System.setProperty("pdfmaker.gallery", gallery.getParent());
        Robolectric.setupContentProvider(host.GalleryProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        NewTabMainActivity home = Robolectric.buildActivity(NewTabMainActivity.class).setup().get();
        home.findViewById(R.id.tv_tab_tools).performClick();
        next(0);
        // The No Shadows tool is found by its label and tapped through its nearest clickable
        // parent.
        tappable(home.getWindow().getDecorView(), app.getString(R.string.tools_no_shadow)).performClick();
        ImportActivity importer = open(ImportActivity.class, next(0));
        importer.findViewById(R.id.ll_select_all).performClick();
        importer.findViewById(R.id.importTextView).performClick();
        MulPageListEditActivity editor = open(MulPageListEditActivity.class, next(30));
        // Apply-all on both pages leads, in this flow, straight to PageListActivity.
        editor.findViewById(R.id.cv_apply_all).performClick();

        Intent list = next(30);
        assertEquals(PageListActivity.class.getName(), list.getComponent().getClassName());
        for (ImageFile page : pages(list)) {
            // Each page ends with filterType 1, the same tag the single-page tests tap for No
            // Shadows.
            assertEquals(1, page.filterType);
            // the gray paper comes out white
            assertTrue(Color.blue(saved(page).getPixel(550, 750)) > 230);
        }
        // Both selected photos arrive, none dropped or doubled.
        assertEquals(2, pages(list).size());
    }

    /** The single-page editor on the given pages, as the crop screen opens it. */
    private CutActivity openSinglePageEditor(PdfFile pdf, String from, ImageFile... pages) throws Exception {
        Intent intent = new Intent(app, CutActivity.class).putExtra("arrayImages", new ArrayList<>(java.util.Arrays.asList(pages)))
                .putExtra("pdfFile", pdf).putExtra("from", from);
        CutActivity editor = Robolectric.buildActivity(CutActivity.class, intent).setup().get();
        next(0);
        return editor;
    }

    /** Taps a tag's entry in the editor's filter strip or size row. */
    private static void tapTag(CutActivity editor, int row, int tag) {
        // Zeroes ClickUtils' static lastClick150msTime before the tap, so an earlier tap's time
        // cannot count against this one.
        ReflectionHelpers.setStaticField(ClickUtils.class, "lastClick150msTime", 0L);
        ((ViewGroup) editor.findViewById(row)).findViewWithTag(tag).performClick();
    }

    /** Taps Next in the single-page editor; answers the pages it hands to the page list. */
    private ArrayList<ImageFile> tapNext(CutActivity editor) throws Exception {
        ReflectionHelpers.setStaticField(ClickUtils.class, "lastClick150msTime", 0L);
        editor.findViewById(R.id.nextStepTextView).performClick();
        Intent list = next(30);
        assertEquals(PageListActivity.class.getName(), list.getComponent().getClassName());
        return pages(list);
    }

    /** The single-page editor's first page, where its filter and size work. */
    private static ImageFile firstPage(CutActivity editor) {
        // Read by reflection from the editor's private list, so it reflects deletes and pages
        // replaced through onNewIntent.
        return ReflectionHelpers.<ArrayList<ImageFile>>getField(editor, "mImageFileList").get(0);
    }

    /** The filter render of the editor's first page, once it is made. */
    private Bitmap render(CutActivity editor, String before) throws Exception {
        // Waits up to 200 rounds until tempFilterImgPath is set and differs from before. Passing
        // the previous path waits for a fresh render; passing "" waits for the first one, since
        // the emptiness check already covers that case.
        for (int i = 0; i < 200 && (StringUtil.isEmpty(firstPage(editor).tempFilterImgPath) || firstPage(editor).tempFilterImgPath.equals(before)); i++) next(0);
        return BitmapFactory.decodeFile(firstPage(editor).tempFilterImgPath);
    }

    @Test
    public void nextAfterATurnThatIsNotSavedAndAgainAfterComingBackListsEachPageOnce() throws Exception {
        ArrayList<ImageFile> stored = new ArrayList<>(java.util.Arrays.asList(page("st.jpg", 600, 800)));
        PdfFile doc = PdfFile.saveNewPdfFile("", "", stored);
        CutActivity editor = openSinglePageEditor(doc, "doc", page("nw.jpg", 600, 800));
        // The editor's crop view holds no picture, so the turn is not saved, and it says so.
        editor.findViewById(R.id.rotateAllView).performClick();
        assertEquals(app.getString(R.string.tip6), ShadowToast.getTextOfLatestToast());
        // Next twice, with the editor kept open in between, must hand on the stored page plus the
        // new one both times: two pages, never three.
        assertEquals(2, tapNext(editor).size());
        assertEquals(2, tapNext(editor).size());
    }

    @Test
    public void afterTheFirstPageIsDeletedFilterAndSizeWorkOnThePageLeft() throws Exception {
        CutActivity editor = openSinglePageEditor(null, "doc", page("dl.jpg", 600, 800), page("lf.jpg", 600, 800));
        // delAllView deletes the current, first page, so lf.jpg moves up to first.
        editor.findViewById(R.id.delAllView).performClick();
        String left = firstPage(editor).imagePath;
        assertTrue(left.endsWith("lf.jpg"));
        tapTag(editor, R.id.ll_filter_container, 1);
        // Filter 1 at the original size keeps the page's 800 px height.
        assertEquals(800, render(editor, "").getHeight());
        // A4, then another filter, then No Shadows again: its render is made anew at the A4 size.
        tapTag(editor, R.id.size_indicator, 1);
        // shown keeps each render's path, so render waits for the next file and never returns the
        // old one.
        String shown = firstPage(editor).tempFilterImgPath;
        tapTag(editor, R.id.ll_filter_container, 2);
        Bitmap gray = render(editor, shown);
        shown = firstPage(editor).tempFilterImgPath;
        tapTag(editor, R.id.ll_filter_container, 1);
        Bitmap noShadows = render(editor, shown);
        // The gray render at A4 is not 600 wide, and the No Shadows render made after it has the
        // same size, so it was redone at A4 and not reused at the original size.
        assertTrue(gray.getWidth() != 600);
        assertEquals(gray.getWidth(), noShadows.getWidth());
        assertEquals(gray.getHeight(), noShadows.getHeight());
        // Filter and size write only to tempFilterImgPath; the page's source imagePath stays as it
        // was.
        assertEquals(left, firstPage(editor).imagePath);
    }

    @Test
    public void newPagesHandedToTheOpenEditorReplaceTheOldOnes() throws Exception {
        CutActivity editor = openSinglePageEditor(null, "select", page("o1.jpg", 600, 800), page("o2.jpg", 600, 800));
        tapTag(editor, R.id.ll_filter_container, 1);
        render(editor, "");
        ImageFile wide = page("wd.jpg", 800, 600);
        // onNewIntent with one 800x600 page replaces both old pages, so the new render is 800
        // wide.
        editor.onNewIntent(new Intent(app, CutActivity.class).putExtra("arrayImages", new ArrayList<>(java.util.Arrays.asList(wide))));
        next(0);
        tapTag(editor, R.id.ll_filter_container, 1);
        assertEquals(800, render(editor, "").getWidth());

        editor.findViewById(R.id.backView).performClick();
        Intent list = next(30);
        // Back then hands on only the page given through onNewIntent.
        assertEquals(1, pages(list).size());
    }

    @Test
    public void singlePageCropComesBackToTheEditor() throws Exception {
        ImageFile only = page("u.jpg", 600, 800);
        Intent intent = new Intent(app, CutActivity.class).putExtra("arrayImages", new ArrayList<>(java.util.Arrays.asList(only)));
        CutActivity editor = Robolectric.buildActivity(CutActivity.class, intent).setup().get();
        next(0);
        // cutAllView starts the separate crop screen Cut2Activity for the current page.
        editor.findViewById(R.id.cutAllView).performClick();
        Intent toCrop = next(0);
        Cut2Activity cropper = open(Cut2Activity.class, toCrop);
        next(0);
        CropImageView crop = cropper.findViewById(R.id.cropImageView);
        // Corner 0 stays where it starts; with the other three at (400,0), (400,400) and (0,400),
        // the crop is expected to be a 400 px square.
        drag(crop, 1, 400, 0);
        drag(crop, 2, 400, 400);
        drag(crop, 3, 0, 400);
        cropper.findViewById(R.id.tv_crop_finish).performClick();
        for (int i = 0; i < 100 && !cropper.isFinishing(); i++) next(0);
        // The crop result is delivered to the editor by hand, as with the camera.
        shadowOf(editor).receiveResult(toCrop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The editor adopts the crop screen's newImagePath as the page's view image path, and the
        // file there holds the 400x400 crop.
        assertEquals(shadowOf(cropper).getResultIntent().getStringExtra("newImagePath"), only.getViewImagePath());
        assertEquals(400, saved(only).getWidth(), 2);
        assertEquals(400, saved(only).getHeight(), 2);
    }
}
