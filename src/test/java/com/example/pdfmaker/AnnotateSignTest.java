/*
 * Drives the page editor's annotation and signature screens end to end under Robolectric with
 * native graphics. Each test writes solid-colour 600x800 JPEG pages and opens them in CutActivity.
 * It taps through to an editing screen started for a result, performs taps and synthetic finger
 * drags, then hands the result back. Success is judged by counting pixels of a target colour in
 * the page image files the editor keeps. The helpers must run in step with the screens: next right
 * after the tap that starts a screen, back after the tap that finishes it. settle or within must
 * run between steps so posted and background work can land on the main looper.
 */
package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.widget.EditText;

import com.example.pdfmaker.activity.CutActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.activity.edit.DoodleActivity;
import com.example.pdfmaker.activity.edit.EditImageActivity;
import com.example.pdfmaker.activity.edit.EditShareActivity;
import com.example.pdfmaker.activity.edit.MulSignatureActivity;
import com.example.pdfmaker.activity.edit.SignatureActivity;
import com.example.pdfmaker.activity.edit.SignaturePreviewActivity;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.utils.ClickUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.view.sticker.StickerView;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AnnotateSignTest {
    /**
     * Supplies the external files directory the pages are written to and the context for every
     * intent built here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A white 600x800 page, as an import leaves it, in CutActivity (the single-page editor). */
    private CutActivity openPage() throws Exception {
        return openPages(Color.WHITE);
    }

    /** 600x800 pages of the given colours in CutActivity. */
    private CutActivity openPages(int... colours) throws Exception {
        // One ImageFile per colour, in argument order, so index i of the editor's list is the page
        // of colours[i].
        ArrayList<ImageFile> list = new ArrayList<>();
        for (int i = 0; i < colours.length; i++) {
            Bitmap page = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
            page.eraseColor(colours[i]);
            // Files are named by index only, so every call overwrites page0.jpg, page1.jpg and so
            // on from earlier calls in the same test.
            File file = new File(app.getExternalFilesDir("temp"), "page" + i + ".jpg");
            try (FileOutputStream os = new FileOutputStream(file)) {
                page.compress(Bitmap.CompressFormat.JPEG, 95, os);
            }
            ImageFile imageFile = new ImageFile();
            imageFile.imagePath = file.getAbsolutePath();
            list.add(imageFile);
        }
        // The list travels as a Serializable extra, so the editor receives copies of these
        // ImageFile objects, not the objects built here.
        Intent intent = new Intent(app, CutActivity.class).putExtra("arrayImages", list).putExtra("from", "doc");
        return settle(Robolectric.buildActivity(CutActivity.class, intent).setup().get());
    }

    /**
     * Five rounds of idling the main looper with 100 ms sleeps give work finished on other threads
     * at least half a second to post back before the test looks.
     */
    private static <T> T settle(T t) throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return t;
    }

    /** Opens the screen the activity started for a result. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(Activity from) throws Exception {
        // Consumes the recorded intent; if the preceding tap started nothing, this returns null
        // and the next line throws NullPointerException.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // The cast is unchecked, so a caller expecting the wrong screen type only fails at the
        // assignment in the test.
        Class<T> cls = (Class<T>) Class.forName(started.intent.getComponent().getClassName());
        return settle(Robolectric.buildActivity(cls, started.intent).setup().get());
    }

    /** Hands a finished screen's result back to the one that started it. */
    private static void back(Activity to, Activity done) throws InterruptedException {
        // Fails unless the screen finishes within twenty seconds, which also lets any saving it
        // does before finishing complete.
        assertTrue(within(done::isFinishing));
        // Robolectric matches the original intent to the request code recorded when the screen was
        // started and delivers the result through onActivityResult.
        shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        settle(to);
    }

    /** A finger stroke across the middle of the view. */
    private static void draw(View v) {
        // With a view 1000 px wide and 600 px tall this strokes from (200, 300) to (800, 300).
        drag(v, 0.2f, 0.5f, 0.8f, 0.5f);
    }

    /** A finger moved from one point to another, as parts of the view's width and height. */
    private static void drag(View v, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        // Five events 20 ms apart: DOWN at i = 0, MOVE at 1 to 3, UP at 4. f is min(i, 3)/3, so
        // positions run 0, 1/3, 2/3, 1, 1, and the UP lands where the last MOVE ended.
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 3) / 3f;
            // Coordinates are relative to the view because the event is dispatched to it directly,
            // not through the window.
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, v.getWidth() * (x1 + (x2 - x1) * f), v.getHeight() * (y1 + (y2 - y1) * f), 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private static int countPixels(String path, int color) {
        // Integer.MAX_VALUE as the end row is cut down to the bitmap height by the Math.min in the
        // row loop.
        return countPixels(path, color, 0, Integer.MAX_VALUE);
    }

    /** Pixels near the colour in rows yFrom to yTo (every other pixel is looked at). */
    private static int countPixels(String path, int color, int yFrom, int yTo) {
        // A missing or undecodable file gives null here, and the getWidth call below then throws.
        Bitmap b = BitmapFactory.decodeFile(path);
        int n = 0;
        // Both loops step by 2, so about a quarter of the pixels are sampled; a 600x800 page is
        // checked at 300 x 400 = 120000 points.
        for (int x = 0; x < b.getWidth(); x += 2) {
            for (int y = yFrom; y < Math.min(yTo, b.getHeight()); y += 2) {
                int p = b.getPixel(x, y);
                // Each channel must lie within 39 of the target, which tolerates JPEG noise: for
                // #FA4A4A (250, 74, 74) a pixel (220, 90, 60) counts, while (200, 74, 74) does
                // not.
                if (Math.abs(Color.red(p) - Color.red(color)) < 40 && Math.abs(Color.green(p) - Color.green(color)) < 40
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 40) n++;
            }
        }
        return n;
    }

    @Test
    public void aTextStickerInAChosenColourIsDrawnIntoThePage() throws Exception {
        CutActivity cut = openPage();
        cut.findViewById(R.id.ll_text).performClick();
        EditImageActivity edit = next(cut);
        // The user picks red in the colour row, then types into the text box that the screen put on the page.
        ((ViewGroup) edit.findViewById(R.id.ll_color_container)).findViewWithTag("#FA4A4A").performClick();
        // The text box is searched for inside the crop view because it was added to the page there
        // rather than placed in the layout.
        EditText box = find(edit.findViewById(R.id.cropImageView), EditText.class);
        box.setText("HELLO HELLO");
        edit.findViewById(R.id.ll_text_ok).performClick();
        back(cut, edit);

        String page = page(cut).getViewImagePath();
        // Any sampled red pixel proves the sticker text was rendered into the saved page image,
        // since the page started plain white.
        assertNotEquals(0, countPixels(page, Color.parseColor("#FA4A4A")));
    }

    @Test
    public void theMarkupPenDrawsOnTheShownPage() throws Exception {
        CutActivity cut = openPages(Color.WHITE, Color.YELLOW);
        // Moves the editor to the second, yellow page before opening the pen, so the edit must
        // land on the page shown.
        cut.findViewById(R.id.rightView).performClick();
        cut.findViewById(R.id.ll_markup).performClick();
        DoodleActivity doodle = next(cut);
        ((ViewGroup) doodle.findViewById(R.id.ll_color_container)).findViewWithTag("#297EE6").performClick();
        // The stroke goes to the first child of the doodle container, the surface the pen draws
        // on.
        draw(((ViewGroup) doodle.findViewById(R.id.doodle_container)).getChildAt(0));
        doodle.findViewById(R.id.tv_save).performClick();
        back(cut, doodle);

        ArrayList<ImageFile> pages = ReflectionHelpers.getField(cut, "mImageFileList");
        // Yellow surviving shows the drawing was saved onto the shown page's image rather than
        // onto a blank one.
        assertNotEquals(0, countPixels(pages.get(1).getViewImagePath(), Color.YELLOW));
        assertNotEquals(0, countPixels(pages.get(1).getViewImagePath(), Color.parseColor("#297EE6")));
    }

    @Test
    public void aCheckMarkADateAPictureAndHideMadeOneAfterAnotherAllStandOnTheFilteredPage() throws Exception {
        CutActivity cut = openPage();
        // The page shows through a filter (No Shadows, which keeps a white page's colours), rendered from its image.
        ReflectionHelpers.setStaticField(ClickUtils.class, "lastClick150msTime", 0L);
        ((ViewGroup) cut.findViewById(R.id.ll_filter_container)).findViewWithTag(1).performClick();
        // A non-empty tempFilterImgPath is the sign the filtered render exists; the later checks
        // read getFilterPreviewPath.
        assertTrue(within(() -> !StringUtil.isEmpty(page(cut).tempFilterImgPath)));

        cut.findViewById(R.id.ll_check).performClick();
        EditImageActivity check = next(cut);
        ((ViewGroup) check.findViewById(R.id.ll_color_container)).findViewWithTag("#FA4A4A").performClick();
        ((ViewGroup) check.findViewById(R.id.ll_symbol_item_container)).findViewWithTag("symbol_checked").performClick();
        check.findViewById(R.id.ll_symbol_ok).performClick();
        back(cut, check);
        // The page shows the edit through its filter, not the render made before it.
        assertTrue(within(() -> countPixels(page(cut).getFilterPreviewPath(), Color.parseColor("#FA4A4A")) > 0));

        cut.findViewById(R.id.ll_date).performClick();
        EditImageActivity date = next(cut);
        date.findViewById(R.id.ll_date_pick_ok).performClick();
        back(cut, date);
        // The default date is black text on a white page, so any black pixel comes from the date.
        assertTrue(within(() -> countPixels(page(cut).getFilterPreviewPath(), Color.BLACK) > 0));
        // Baseline count of date pixels, compared against after the picture is added and after the
        // hide stroke.
        int dated = countPixels(page(cut).getFilterPreviewPath(), Color.BLACK);

        // A picked picture (the path the import and crop screens hand back) lands in the page's middle,
        // over the marks; moved down, it stands beside them.
        cut.findViewById(R.id.ll_image).performClick();
        EditImageActivity image = next(cut);
        image.findViewById(R.id.ll_add_image).performClick();
        Bitmap blue = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        File picture = new File(app.getExternalFilesDir("temp"), "picture.png");
        try (FileOutputStream os = new FileOutputStream(picture)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // Answers the picture request directly with a "path" extra, standing in for the import and
        // crop screens without building them.
        shadowOf(image).receiveResult(shadowOf(image).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("path", picture.getPath()));
        // settle returns its argument, so the sticker view is found, the screen is settled, and
        // then the picture is dragged from the centre down to 80% of the height.
        drag(settle(find(image.findViewById(R.id.cropImageView), StickerView.class)), 0.5f, 0.5f, 0.5f, 0.8f);
        image.findViewById(R.id.ll_add_image_ok).performClick();
        back(cut, image);
        assertTrue(within(() -> countPixels(page(cut).getFilterPreviewPath(), Color.BLUE) > 0));
        // the date stands (the page is saved again, so a few of its pixels may shift)
        assertTrue(countPixels(page(cut).getFilterPreviewPath(), Color.BLACK) > dated * 3 / 4);

        // Hide wipes the date's left part (the date and the check mark stand in the page's middle).
        cut.findViewById(R.id.ll_hide).performClick();
        DoodleActivity hide = next(cut);
        // The stroke crosses only from 35% to 50% of the width at 54.5% of the height, so part of
        // the date must survive.
        drag(((ViewGroup) hide.findViewById(R.id.doodle_container)).getChildAt(0), 0.35f, 0.545f, 0.5f, 0.545f);
        hide.findViewById(R.id.tv_save).performClick();
        back(cut, hide);
        // Fewer black pixels than the baseline proves hide removed some of the date; the next
        // checks prove it left the rest, the check mark and the picture.
        assertTrue(within(() -> countPixels(page(cut).getFilterPreviewPath(), Color.BLACK) < dated));
        assertNotEquals(0, countPixels(page(cut).getFilterPreviewPath(), Color.BLACK));
        assertNotEquals(0, countPixels(page(cut).getFilterPreviewPath(), Color.parseColor("#FA4A4A")));
        assertNotEquals(0, countPixels(page(cut).getFilterPreviewPath(), Color.BLUE));
    }

    /** Lets the screens' background work run until the condition holds or twenty seconds have passed. */
    private static boolean within(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms against a 20000 ms deadline; the final call after the loop means a
        // condition that turned true at the deadline still passes.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    @Test
    public void aDrawnSignaturePlacedOnThePageGoesIntoIt() throws Exception {
        CutActivity cut = openPage();
        cut.findViewById(R.id.ll_signature).performClick();
        SignaturePreviewActivity preview = next(cut);
        ((ViewGroup) preview.findViewById(R.id.ll_add_signature)).getChildAt(0).performClick();
        topWindow().findViewById(R.id.ll_draw_signature).performClick();
        SignatureActivity pad = next(preview);

        // The pad refuses an empty signature.
        pad.findViewById(R.id.cv_ok).performClick();
        // Tapping OK with nothing drawn must leave the pad open and show this exact toast.
        assertEquals("Please sign on the screen", ShadowToast.getTextOfLatestToast());
        assertFalse(pad.isFinishing());

        draw(((ViewGroup) pad.findViewById(R.id.doodle_container)).getChildAt(0));
        pad.findViewById(R.id.cv_ok).performClick();
        back(preview, pad);
        String signature = shadowOf(pad).getResultIntent().getStringExtra(SignatureActivity.KEY_IMAGE_PATH);
        assertTrue(new File(signature).exists());

        // Finishing a signature is for VIP users (in the countries the check selects); a purchase lets it through.
        preview.findViewById(R.id.ll_ok).performClick();
        // Without a purchase OK opens VipActivity instead of finishing the preview.
        assertEquals(VipActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        assertFalse(preview.isFinishing());
        buyLifetime(preview);
        // The user drags the signature up into the page's top half, then finishes.
        drag(find(preview.findViewById(R.id.cropImageView), StickerView.class), 0.5f, 0.5f, 0.5f, 0.25f);
        preview.findViewById(R.id.ll_ok).performClick();
        back(cut, preview);

        // Black must appear in rows 0 to 399 and nowhere in rows 400 to 799, so the placed
        // position, not the starting one, was rendered.
        assertNotEquals(0, countPixels(page(cut).getViewImagePath(), Color.BLACK, 0, 400));
        assertEquals(0, countPixels(page(cut).getViewImagePath(), Color.BLACK, 400, 800));
    }

    /** The store reports a lifetime purchase, as a test's own call may. */
    private static void buyLifetime(Activity screen) throws Exception {
        // Feeds a successful purchase of the "lifetime" product straight into the billing
        // manager's update callback, as if the store had reported it.
        PdfApplication.mBillingSubscribe.getmBillingManager().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"lifetime\",\"purchaseState\":0,"
                        + "\"purchaseToken\":\"t\",\"acknowledged\":true}", "sig")));
        settle(screen);
    }

    /** A black signature saved earlier, as the strip of saved signatures lists it. */
    private static void saveSignature() throws Exception {
        // A solid black 200x80 PNG; mkdirs makes sure the signature folder exists before writing
        // 1.png into it.
        Bitmap sign = Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888);
        sign.eraseColor(Color.BLACK);
        File dir = new File(PathUtils.getImageSignRootPath());
        dir.mkdirs();
        try (FileOutputStream os = new FileOutputStream(new File(dir, "1.png"))) {
            sign.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    @Test
    public void aPlacedSignatureStaysWhenItsSavedCopyIsDeleted() throws Exception {
        saveSignature();
        CutActivity cut = openPage();
        cut.findViewById(R.id.ll_signature).performClick();
        SignaturePreviewActivity preview = next(cut);
        View saved = ((ViewGroup) preview.findViewById(R.id.ll_sign_container)).getChildAt(0);
        // A tap selects the saved signature onto the page; the long press then shows its delete
        // button, which removes the saved copy.
        saved.findViewById(R.id.img_signature).performClick();
        saved.findViewById(R.id.img_signature).performLongClick();
        saved.findViewById(R.id.img_delete).performClick();
        buyLifetime(preview);
        preview.findViewById(R.id.ll_ok).performClick();
        back(cut, preview);

        // Black on the page shows the already placed signature was kept and rendered after its
        // saved copy was deleted.
        assertNotEquals(0, countPixels(page(cut).getViewImagePath(), Color.BLACK));
    }

    @Test
    public void aSavedSignaturePlacedOnTheWholeDocumentGoesIntoThePageUnderIt() throws Exception {
        saveSignature();
        ArrayList<ImageFile> pages = new ArrayList<>();
        // Each page comes from its own CutActivity instance, and the pair is passed on as one
        // document.
        pages.add(page(openPage()));
        pages.add(page(openPage()));
        // Recorded so the test can later prove the second page's image was left untouched.
        String unsigned = pages.get(1).getViewImagePath();
        PdfFile doc = new PdfFile();
        doc.fileName = "doc";
        EditShareActivity share = settle(Robolectric.buildActivity(EditShareActivity.class,
                new Intent(app, EditShareActivity.class).putExtra("arrayImages", pages).putExtra("pdfFile", doc)).setup().get());
        share.findViewById(R.id.ll_signature).performClick();
        MulSignatureActivity mul = next(share);

        // The signature starts in the middle of the screen, which shows the first page there.
        ViewGroup signs = mul.findViewById(R.id.ll_sign_container);
        signs.getChildAt(0).findViewById(R.id.img_signature).performClick();
        mul.findViewById(R.id.cv_ok).performClick();
        back(share, mul);

        ArrayList<ImageFile> signed = ReflectionHelpers.getField(share, "mArrayDatas");
        // On the first page black appears in rows 300 to 499, the middle, and none in rows 0 to
        // 249.
        assertNotEquals(0, countPixels(signed.get(0).getViewImagePath(), Color.BLACK, 300, 500));
        assertEquals(0, countPixels(signed.get(0).getViewImagePath(), Color.BLACK, 0, 250));
        // An unchanged path for the second page shows only the page under the signature was
        // re-rendered.
        assertEquals(unsigned, signed.get(1).getViewImagePath());
    }

    private static View topWindow() {
        // The most recently added root view, which holds the chooser window the signature row just
        // opened.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        return windows.get(windows.size() - 1);
    }

    private static ImageFile page(CutActivity cut) {
        // The editor's page list is read by reflection; page 0 is the first page, or the only page
        // when one is opened.
        ArrayList<ImageFile> list = ReflectionHelpers.getField(cut, "mImageFileList");
        return list.get(0);
    }

    /**
     * Depth-first, parent before children, returning the first view of the class, or null if the
     * tree has none.
     */
    private static <V extends View> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V hit = find(((ViewGroup) v).getChildAt(i), cls);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
