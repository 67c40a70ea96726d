/*
 * Robolectric tests that change a document's PDF options through the app's own screens (page size
 * and direction, quality, watermark, password, compression), then open the PDF the app makes next
 * with iText's PdfReader to check the result. Each test starts from the two-page document built in
 * twoPages and stored through DBService. The helpers tap and type in the topmost window, run the
 * main looper while background work finishes, and feed a lifetime purchase to the billing manager
 * so VIP-gated features open. nextPdf makes PDFs the way the export screens do, from the stored
 * row and page list, so whatever a screen saved shows up in the next file.
 */
package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.activity.PdfPageSizeActivity;
import com.example.pdfmaker.activity.PdfSettingActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.activity.edit.EditShareActivity;
import com.example.pdfmaker.activity.tools.AntiWatermarkActivity;
import com.example.pdfmaker.activity.tools.PdfDocManagerSelectActivity;
import com.example.pdfmaker.callback.OnCreatePdfCallback;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.PdfUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfOptionsTest {
    /**
     * The Robolectric application; its shadow is where started activities are read, one intent at
     * a time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The document made in twoPages; tests look up the stored state again by doc.id, since screens
     * write their changes to DBService.
     */
    private PdfFile doc;

    /** A two-page document of noisy photos, stored as the import screen stores one. */
    @Before
    public void twoPages() throws Exception {
        ArrayList<ImageFile> pages = new ArrayList<>();
        // The fixed seed gives the same pixels on every run, and the random red channel gives the
        // JPEG encoder detail that a lower quality can lose.
        Random random = new Random(1);
        for (int i = 0; i < 2; i++) {
            Bitmap page = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
            // Only every fourth pixel in each direction is set, 150 × 200 = 30,000 per page; the
            // rest keep the bitmap's initial value.
            for (int y = 0; y < 800; y += 4) {
                for (int x = 0; x < 600; x += 4) {
                    page.setPixel(x, y, Color.rgb(random.nextInt(256), 200, 200));
                }
            }
            // The pages are written as opt0.jpg and opt1.jpg under the final image root, at JPEG
            // quality 95.
            File file = new File(PathUtils.getImageFinalRootPath(), "opt" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                page.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            ImageFile image = new ImageFile();
            image.imagePath = file.getPath();
            pages.add(image);
        }
        // The name is set after saving with System.nanoTime(), so each run gets a new name, and
        // saveOrUpdate then stores that name.
        doc = PdfFile.saveNewPdfFile("", "", pages);
        doc.fileName = "Options " + System.nanoTime();
        DBService.getInstance().saveOrUpdate(doc);
    }

    private static void idle() {
        // This advances the main looper's clock by 700 ms and runs every task posted or due in
        // that span; threads other than the main one are not run here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /** Taps the view with this id in the topmost window (dialog, popup, screen) that shows one. */
    private static void tap(int id) {
        // Idling after the shared tap lets the dialog, popup or screen the click opens appear
        // before the next step looks for it.
        ShareTest.tap(id);
        idle();
    }

    /** Types into the text field with this id in the topmost window that shows one. */
    private static void type(int id, String text) {
        // The window list is scanned from its end, so the newest shown window that holds the field
        // gets the text; hidden windows are skipped.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = windows.get(i).findViewById(id);
            if (v instanceof EditText && windows.get(i).isShown()) {
                ((EditText) v).setText(text);
                return;
            }
        }
        throw new AssertionError("no text field " + id + " in " + windows);
    }

    /**
     * This is a depth-first search that returns the first TextView whose text equals text exactly,
     * or null. Unlike PdfPagesTest.withText, it also searches hidden views.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The next PDF of the document, made as the export and share screens make it. */
    private File nextPdf(String name) throws Exception {
        // The row is read again because the password and settings that screens saved live in the
        // database, not in doc.
        PdfFile row = DBService.getInstance().queryPdfById(doc.id);
        // A one-element array lets the anonymous callback hand the path back; onCreateSuccess
        // fills it, and a null entry means the PDF is not made yet.
        String[] made = new String[1];
        // The page list is copied into a new ArrayList and written under PathUtils.getPdfPath(),
        // using name and the stored row's password.
        PdfUtils.createPdf(new ArrayList<>(DBService.getInstance().getImageFileLists(doc.id)), "", PathUtils.getPdfPath(),
                "", name, row.password, false, true, row, new OnCreatePdfCallback() {
                    @Override public void onCreateSuccess(boolean close, String path) { made[0] = path; }
                    @Override public void onProgress(int progress) { }
                });
        // This waits at most 400 rounds of 100 ms looper time plus 50 ms of real sleep. If no path
        // ever arrives, new File(null) throws a NullPointerException.
        for (int i = 0; i < 400 && made[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return new File(made[0]);
    }

    /** The test's own purchase: Play answers that the lifetime plan was bought. */
    private static void buyLifetime() throws Exception {
        // The success result goes straight into the billing manager's onPurchasesUpdated with one
        // purchase: product "lifetime", purchaseState 0, already acknowledged. No billing
        // connection is involved, and idling lets the listeners that react to it run.
        PdfApplication.mBillingSubscribe.getmBillingManager().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"lifetime\",\"purchaseState\":0,"
                        + "\"purchaseToken\":\"t\",\"acknowledged\":true}", "sig")));
        idle();
    }

    /** Runs the main looper and background work until the app starts a screen; hands its intent over as the system does (a copy). */
    private Intent started() throws InterruptedException {
        // Each round idles first, then takes the next started intent; getNextStartedActivity
        // removes it from the queue, so each start is returned once. The copy goes through a
        // Parcel as in PdfPagesTest.copy.
        for (int i = 0; i < 400; i++) {
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return PdfPagesTest.copy(next);
            Thread.sleep(50);
        }
        throw new AssertionError("nothing started");
    }

    /** The row showing this document in a list of documents, once the list has loaded. */
    private static View row(Activity screen, int list, java.util.function.Predicate<PdfFile> which) throws InterruptedException {
        // Only rows that are currently laid out are checked, matched by the PdfFile stored as the
        // tag of their fileNameView, so the row has to be on screen.
        RecyclerView rows = screen.findViewById(list);
        for (int i = 0; i < 400; i++) {
            for (int j = 0; j < rows.getChildCount(); j++) {
                Object shown = rows.getChildAt(j).findViewById(R.id.fileNameView).getTag();
                if (shown instanceof PdfFile && which.test((PdfFile) shown)) return rows.getChildAt(j);
            }
            idle();
            Thread.sleep(50);
        }
        throw new AssertionError("no such row");
    }

    /**
     * The password dialog asks twice, once to enter and once to confirm, and both go into the same
     * et_content field.
     */
    private static void typeTwice(String password) {
        type(R.id.et_content, password);
        tap(R.id.tv_confirm);
        type(R.id.et_content, password);
        tap(R.id.tv_confirm);
    }

    /**
     * The settings screen is built through setup (create, start, resume) with doc under the
     * "pdfFile" extra.
     */
    private PdfSettingActivity settings() {
        return Robolectric.buildActivity(PdfSettingActivity.class,
                new Intent(app, PdfSettingActivity.class).putExtra("pdfFile", doc)).setup().get();
    }

    @Test
    public void pageSizeAndDirectionShapeTheNextPdf() throws Exception {
        PdfSettingActivity settings = settings();
        // Before any change the first page is 595 points wide, the width of A4.
        assertEquals(595, (int) new PdfReader(nextPdf("a4").getPath()).getPageSize(1).getWidth());

        tap(R.id.ll_pdf_page_direction);
        ((View) withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Landscape").getParent()).performClick();
        idle();
        tap(R.id.ll_pdf_page_size);
        // The size screen is started for a result. The test builds it from that intent and later
        // passes its result code and intent back with receiveResult, because Robolectric does not
        // run that round trip by itself.
        Intent toSize = shadowOf(settings).getNextStartedActivityForResult().intent;
        PdfPageSizeActivity size = Robolectric.buildActivity(PdfPageSizeActivity.class, toSize).setup().get();
        ListView list = size.findViewById(R.id.lv_data);
        // Row 4 is picked. The asserts below expect 792 × 612 points, a Letter-sized page (612 ×
        // 792) turned to landscape.
        list.performItemClick(null, 4, 4);
        tap(R.id.tv_ok);
        shadowOf(settings).receiveResult(toSize, shadowOf(size).getResultCode(), shadowOf(size).getResultIntent());
        // The settings screen is left before the next PDF is made, so the size and direction must
        // already be stored by then.
        settings.onBackPressed();

        Rectangle page = new PdfReader(nextPdf("letter").getPath()).getPageSize(1);
        assertEquals(792, (int) page.getWidth());
        assertEquals(612, (int) page.getHeight());
    }

    @Test
    public void aLowerQualityMakesASmallerPdf() throws Exception {
        // The reference size is taken before the settings screen is opened, with the document's
        // starting quality.
        long original = nextPdf("original").length();
        PdfSettingActivity settings = settings();
        tap(R.id.ll_pdf_page_quality);
        ((View) withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Low(50%)").getParent()).performClick();
        idle();
        settings.onBackPressed();

        // Picking "Low(50%)" is expected to store 2 in the config's quality field.
        assertEquals(2, DBService.getInstance().queryPdfById(doc.id).readPdfConfig().quality);
        assertTrue(nextPdf("low").length() < original);
    }

    @Test
    public void aTypedWatermarkIsDrawnOnThePagesOfAVip() throws Exception {
        // VIP is cleared first, so the first save has to hit the VIP screen.
        GlobalSetting.isVip = false;
        List<ImageFile> pages = DBService.getInstance().getImageFileLists(doc.id);
        // The first page's path before the watermark, to compare with the path saved afterwards.
        String before = pages.get(0).imagePath;
        Intent intent = new Intent(app, AntiWatermarkActivity.class).putExtra("pdfFile", doc)
                .putExtra("from", "pdfAntiWatermark").putExtra("subFrom", "")
                .putExtra("arrayImages", new ArrayList<>(pages)).putExtra("isSaveNew", false);
        AntiWatermarkActivity screen = Robolectric.buildActivity(AntiWatermarkActivity.class, intent).setup().get();
        idle();
        type(R.id.et_content, "CONFIDENTIAL");
        tap(R.id.tv_ok);
        // the watermark is drawn on the pages behind the progress dialog
        for (int i = 0; i < 400 && ShadowDialog.getLatestDialog().isShowing(); i++) { Thread.sleep(50); idle(); }

        // Without VIP, saving only opens VipActivity, and the pages keep their paths.
        tap(R.id.cv_ok);
        assertEquals(VipActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        buyLifetime();
        // After the purchase the same button is clicked directly, and the stored first page then
        // has a new path.
        screen.findViewById(R.id.cv_ok).performClick();
        String after = DBService.getInstance().getImageFileLists(doc.id).get(0).imagePath;
        assertNotEquals(before, after);
        // the text is drawn over the page: the watermarked page differs from the photo
        Bitmap photo = BitmapFactory.decodeFile(before), marked = BitmapFactory.decodeFile(after);
        assertEquals(photo.getWidth(), marked.getWidth());
        // The widths match, but sameAs finds the pixels differ, so the text was drawn onto the
        // page.
        assertTrue(!photo.sameAs(marked));
    }

    @Test
    public void aPasswordSetInThePickerLocksTheNextPdfAndCanBeChanged() throws Exception {
        // Home → 'PDF password' → the document
        PdfDocManagerSelectActivity picker = Robolectric.buildActivity(PdfDocManagerSelectActivity.class,
                new Intent(app, PdfDocManagerSelectActivity.class).putExtra("from", "pdfPassword")).setup().get();
        // Tapping the document's row opens the password dialog, and typeTwice sets "ab12".
        row(picker, R.id.pdfRecyclerView, f -> f.id.equals(doc.id)).performClick();
        typeTwice("ab12");
        File locked = nextPdf("locked");
        // Without a password iText refuses the file with BadPasswordException; with "ab12" both
        // pages open.
        assertThrows(BadPasswordException.class, () -> new PdfReader(locked.getPath()));
        assertEquals(2, new PdfReader(locked.getPath(), "ab12".getBytes()).getNumberOfPages());

        // The same row again; tv_reset_pwd_confirm goes to entering a new password, and "cd34"
        // replaces "ab12".
        row(picker, R.id.pdfRecyclerView, f -> f.id.equals(doc.id)).performClick();
        tap(R.id.tv_reset_pwd_confirm);
        typeTwice("cd34");
        File changed = nextPdf("changed");
        assertThrows(BadPasswordException.class, () -> new PdfReader(changed.getPath(), "ab12".getBytes()));
        assertEquals(2, new PdfReader(changed.getPath(), "cd34".getBytes()).getNumberOfPages());
    }

    @Test
    public void removingThePasswordOfItsPdfFileWritesACopyThatOpensWithout() throws Exception {
        // The stored document gets its password directly, without any screen.
        DBService.getInstance().updatePwd("ab12", doc.id);
        // Docs → share → 'Share as PDF' keeps the PDF it made, locked as its document is, in a row of its own
        Robolectric.buildActivity(NewTabMainActivity.class).setup();
        // Docs tab → share icon; the share screen is built from the intent the app started.
        tap(R.id.tv_tab_doc);
        tap(R.id.img_share);
        Robolectric.buildActivity(EditShareActivity.class, started()).setup();
        tap(R.id.rl_topdf);
        // This consumes the screen the "Share as PDF" action starts; the test only needs the PDF
        // row it leaves behind.
        started();
        // Home → the PDF's '…' → 'Remove password'
        NewTabMainActivity home = Robolectric.buildActivity(NewTabMainActivity.class).setup().get();
        // The row with a non-empty filePath is the PDF file made by the share, not the document
        // with no file.
        row(home, R.id.pdfRecyclerView, f -> !f.filePath.isEmpty()).findViewById(R.id.moreView).performClick();
        idle();
        tap(R.id.passwordView);
        type(R.id.passwordEditText, "ab12");
        tap(R.id.confirmView);

        // After the password is removed, the first stored entry with a file must point to a new
        // "_unencrypted.pdf" copy that opens without a password and still has two pages.
        PdfFile pdf = DBService.getInstance().searchPdfFile("", true).stream().filter(f -> !f.filePath.isEmpty()).findFirst().get();
        assertTrue(pdf.filePath.endsWith("_unencrypted.pdf"));
        assertFalse(new PdfReader(pdf.filePath).isEncrypted());
        assertEquals(2, new PdfReader(pdf.filePath).getNumberOfPages());
    }

    @Test
    public void removingThePasswordOfADocumentWithoutAPdfFileUnlocksItsNextPdf() throws Exception {
        // Here the document has no PDF file of its own, so removing its password must show in the
        // next PDF made from it.
        DBService.getInstance().updatePwd("ab12", doc.id);
        NewTabMainActivity home = Robolectric.buildActivity(NewTabMainActivity.class).setup().get();
        row(home, R.id.pdfRecyclerView, f -> f.id.equals(doc.id)).findViewById(R.id.moreView).performClick();
        idle();
        tap(R.id.passwordView);
        type(R.id.passwordEditText, "ab12");
        tap(R.id.confirmView);

        assertFalse(new PdfReader(nextPdf("unlocked").getPath()).isEncrypted());
    }

    @Test
    public void aPasswordSetInEditAndShareIsForAVipAndReachesTheOpenPageList() throws Exception {
        // VIP is cleared, so the first tap on the password item goes to VipActivity.
        GlobalSetting.isVip = false;
        ArrayList<ImageFile> pages = new ArrayList<>(DBService.getInstance().getImageFileLists(doc.id));
        // The page list is built first and stays open beneath the share screen built after it;
        // both get parcel-copied intents.
        Robolectric.buildActivity(PageListActivity.class, PdfPagesTest.copy(new Intent(app, PageListActivity.class)
                .putExtra("pdfFile", doc).putExtra("from", "").putExtra("arrayImages", pages))).setup();
        // the page list's 'share' of its pages, over it
        Robolectric.buildActivity(EditShareActivity.class, PdfPagesTest.copy(new Intent(app, EditShareActivity.class)
                .putExtra("pdfFile", doc).putExtra("arrayImages", pages))).setup();
        tap(R.id.ll_password);
        assertEquals(VipActivity.class.getName(), started().getComponent().getClassName());

        buyLifetime();
        // After the purchase the same item opens the password field and "ef56" is set.
        tap(R.id.ll_password);
        type(R.id.passwordEditText, "ef56");
        tap(R.id.confirmView);
        // the page list, still open below, makes its next PDF with the new password
        tap(R.id.iv_export);
        assertEquals("ef56", ((PdfFile) started().getSerializableExtra("pdfFile")).password);
    }

    @Test
    public void compressingADocumentUnderOneMegabyteIsRefused() throws Exception {
        // The two small JPEG pages of twoPages make up the document offered for compression.
        Intent intent = new Intent(app, EditShareActivity.class).putExtra("pdfFile", doc)
                .putExtra("arrayImages", new ArrayList<>(DBService.getInstance().getImageFileLists(doc.id)));
        Robolectric.buildActivity(EditShareActivity.class, intent).setup();
        tap(R.id.rl_compress);
        assertEquals("The file is in the best state, no need to compress.", ShadowToast.getTextOfLatestToast());
        // A single window means no dialog or popup opened over the share screen, only the toast.
        assertEquals(1, WindowManagerGlobal.getInstance().getWindowViews().size());
    }
}
