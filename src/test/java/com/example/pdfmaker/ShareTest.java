/*
 * Robolectric tests that drive the page list's share, e-mail, preview and edit-and-share flows on
 * a generated document, then read back what the app hands to other apps. Before each test,
 * threePages clears FileProvider's cached roots and stores a fresh three-page document. pageList
 * opens the page list on that document, and tap clicks a view in whichever window shows it.
 * started and shared run the looper until the app starts an activity, and shared also unwraps the
 * chooser. Shared content Uris are read through the app's ContentResolver and checked with PDFBox,
 * the JPEG start bytes, the bitmap size or the count of zip entries.
 */
package com.example.pdfmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.activity.CreateSuccessActivity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.activity.ViewActivity;
import com.example.pdfmaker.activity.edit.EditShareActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.activity.tools.PdfPreviewActivity;
import com.example.pdfmaker.activity.tools.PdfLongImageViewerActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.RichCountryUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.github.barteksc.pdfviewer.PDFView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The document under test; moreThanNinePagesGoOutAsOneZip replaces it before pageList reads
     * it.
     */
    private PdfFile doc;

    @Before
    public void threePages() throws Exception {
        // FileProvider keeps the roots it found in a static cache: forget the last test's storage
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        doc = document(3);
    }

    /** A document of 600 x 800 pages, stored as the import screen stores one. */
    private static PdfFile document(int count) throws Exception {
        ArrayList<ImageFile> pages = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Bitmap page = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
            // Each page gets its own shade by lowering green 20 per page: page 0 is (255,255,255),
            // page 1 is (255,235,255), page 2 is (255,215,255).
            page.eraseColor(Color.rgb(255, 255 - 20 * i, 255));
            // Files are named page0.jpg, page1.jpg and so on, so a later call overwrites the
            // images of the same index that an earlier document stored.
            File file = new File(PathUtils.getImageFinalRootPath(), "page" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                page.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ImageFile image = new ImageFile();
            image.imagePath = file.getPath();
            pages.add(image);
        }
        // The returned PdfFile carries the id that pageList uses to look up the stored page images
        // in DBService.
        return PdfFile.saveNewPdfFile("", "", pages);
    }

    private PageListActivity pageList() {
        Intent intent = new Intent(app, PageListActivity.class)
                .putExtra("pdfFile", doc)
                .putExtra("arrayImages", (ArrayList<ImageFile>) DBService.getInstance().getImageFileLists(doc.id))
                .putExtra("from", "");
        // setup() creates, starts and resumes the screen, so its share and more icons are in a
        // window before tap searches for them.
        return Robolectric.buildActivity(PageListActivity.class, intent).setup().get();
    }

    /** Taps the shown view with this id in the topmost window (popup, dialog, screen) that shows one. */
    static void tap(int id) {
        // once it shows: lists load on the pools, slowly on a busy machine
        for (int round = 0; round < 200; round++) {
            List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
            // Windows are searched from the last one added, so a popup or dialog is hit before the
            // screen under it.
            for (int i = windows.size() - 1; i >= 0; i--) {
                View v = shown(windows.get(i), id);
                if (v != null) {
                    v.performClick();
                    // Idling after the click runs the work the click posted before the caller's
                    // next step.
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
            // Each miss waits 100 ms and then idles, so after 200 rounds (about 20 seconds) the
            // view counts as never shown.
            java.util.concurrent.locks.LockSupport.parkNanos(100_000_000L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("nothing shown with id " + id);
    }

    private static View shown(View v, int id) {
        // isShown is false if the view or any ancestor is hidden, so a whole hidden subtree is
        // skipped. The first match in child order wins.
        if (!v.isShown()) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = shown(((ViewGroup) v).getChildAt(i), id);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Runs the main looper and background work until the app starts an activity. */
    private Intent started() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // Each round advances the looper clock by 100 ms and then sleeps 100 ms of real time,
            // so both posted timers and pool threads make progress. getNextStartedActivity
            // consumes the intent, so each call sees a later start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(100);
        }
        throw new AssertionError("nothing started");
    }

    private Intent shared() throws InterruptedException {
        Intent chooser = started();
        // Sharing goes through a chooser, and the intent with the files is its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private InputStream open(Uri uri) throws Exception {
        return app.getContentResolver().openInputStream(uri);
    }

    @Test
    public void sharesThePdfOfAllPages() throws Exception {
        pageList();
        tap(R.id.img_share);
        tap(R.id.ll_share_pdf);

        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        try (InputStream in = open(send.getParcelableExtra(Intent.EXTRA_STREAM));
             PDDocument pdf = PDDocument.load(in)) {
            // Three pages, matching the document that threePages stored.
            assertEquals(3, pdf.getNumberOfPages());
        }
    }

    @Test
    public void sharesEachPageAsAJpeg() throws Exception {
        pageList();
        tap(R.id.img_share);
        tap(R.id.ll_share_mul_image);

        Intent send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, files.size());
        for (Uri file : files) {
            try (InputStream in = open(file)) {
                // 0xFF followed by 0xD8 is the JPEG start-of-image marker, so each Uri holds a
                // JPEG file.
                assertEquals(0xFF, in.read());
                assertEquals(0xD8, in.read());
            }
        }
    }

    @Test
    public void sharesOneLongImageOfAllPages() throws Exception {
        pageList();
        tap(R.id.img_share);
        tap(R.id.ll_share_image);
        // This option opens the long-image viewer instead of a chooser. The test builds the viewer
        // from that intent so that its tv_share can be tapped.
        Intent viewer = started();
        Robolectric.buildActivity(PdfLongImageViewerActivity.class, viewer).setup();
        tap(R.id.tv_share);

        Intent send = shared();
        try (InputStream in = open(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            Bitmap image = BitmapFactory.decodeStream(in);
            // pages 600 x 800 drawn 1400 wide, 6 dp apart, and the 50 dp watermark strip of a user who is no VIP
            assertEquals(1400, image.getWidth());
            // Each page is scaled to 800 × 1400 / 600 = 1866.7, counted as 1867, so the total
            // height is 5601 + 12 + 50 = 5663.
            assertEquals(3 * 1867 + 2 * 6 + 50, image.getHeight());
        }
    }

    /** The page list's "more" menu, "Email to myself", and the address typed into the dialog. */
    private void emailToSelf(String address) {
        pageList();
        tap(R.id.img_more);
        tap(R.id.ll_email_to_self);
        // The address field is taken from the dialog that the menu entry opened last.
        EditText field = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_email);
        field.setText(address);
        tap(R.id.tv_ok);
    }

    @Test
    public void emailsThePdfToTheTypedAddress() throws Exception {
        emailToSelf("me@example.com");
        tap(R.id.ll_pdf);

        // The mail intent is started directly, with no chooser around it, so started rather than
        // shared is used here.
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"me@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        try (InputStream in = open(files.get(0)); PDDocument pdf = PDDocument.load(in)) {
            assertEquals(3, pdf.getNumberOfPages());
        }
        // The typed address is kept in SpUtils after sending.
        assertEquals("me@example.com", SpUtils.getAppUserEMail());

        // the same mail as images carries the three pages (the add tile is no page)
        tap(R.id.img_more);
        // On this second pass ll_image is tapped straight after the menu entry, with no address
        // dialog to confirm.
        tap(R.id.ll_email_to_self);
        tap(R.id.ll_image);
        ArrayList<Uri> images = started().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, images.size());
    }

    @Test
    public void anEmptyAddressIsRefused() {
        emailToSelf("");

        TextView tips = ShadowDialog.getLatestDialog().findViewById(R.id.tv_tips);
        // With an empty address the dialog shows its tip, stays open, and nothing is started.
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals(app.getString(R.string.please_input_your_email), tips.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The page list's preview, for a user of a rich country or (else) of the reward group. */
    private PdfPreviewActivity preview(boolean rich) throws InterruptedException {
        pageList();
        // These flags are written after the page list exists but before the preview opens, which
        // is when the preview reads them.
        RichCountryUtils.getInstance().saveRichStatus(rich);
        SpUtils.setRewardAdRemoveWMAB(rich ? -1 : 1);
        tap(R.id.img_pdf_preview);
        PdfPreviewActivity preview = Robolectric.buildActivity(PdfPreviewActivity.class, started()).setup().get();
        // 200 ms of looper time lets the preview list bind its first page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return preview;
    }

    @Test
    public void previewShowsThePagesAndItsWatermarkLeadsToVip() throws Exception {
        PdfPreviewActivity preview = preview(true);

        RecyclerView pages = preview.findViewById(R.id.rv_pdf_review);
        assertEquals(3, pages.getAdapter().getItemCount());
        // The page counter is the second child of the list's parent; "1/3" is page one of three.
        assertEquals("1/3", ((TextView) ((ViewGroup) pages.getParent()).getChildAt(1)).getText().toString());
        View first = pages.getChildAt(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_watermark).getVisibility());
        first.findViewById(R.id.fl_delete_watermark).performClick();
        assertEquals(VipActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void aRewardWithoutAnAdRemovesThePreviewWatermark() throws Exception {
        PdfPreviewActivity preview = preview(false);
        RecyclerView pages = preview.findViewById(R.id.rv_pdf_review);
        assertEquals(View.VISIBLE, pages.getChildAt(0).findViewById(R.id.tv_watermark).getVisibility());

        tap(R.id.watchAd);
        // no ad fills: after its wait the app grants the reward itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(app.getString(R.string.no_ads_free_use), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, pages.getChildAt(0).findViewById(R.id.tv_watermark).getVisibility());
    }

    @Test
    public void editAndShareMakesThePdfAndOpensItInTheViewer() throws Exception {
        // This flow starts from the main tabs instead of the page list and builds each screen it
        // starts from the captured intent: EditShareActivity, then CreateSuccessActivity, then
        // ViewActivity.
        Robolectric.buildActivity(NewTabMainActivity.class).setup();
        tap(R.id.tv_tab_doc);
        tap(R.id.img_share);
        Robolectric.buildActivity(EditShareActivity.class, started()).setup();
        tap(R.id.rl_topdf);
        Robolectric.buildActivity(CreateSuccessActivity.class, started()).setup();
        assertEquals(app.getString(R.string.tip11), ShadowToast.getTextOfLatestToast());
        tap(R.id.openView);
        ViewActivity viewer = Robolectric.buildActivity(ViewActivity.class, started()).setup().get();

        PDFView pdf = viewer.findViewById(R.id.pdfView);
        // PDFView loads the file in the background, so the page count is polled for up to 100
        // rounds of 100 ms of looper time plus 100 ms of sleep.
        for (int i = 0; i < 100 && pdf.getPageCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(3, pdf.getPageCount());
        assertEquals("1/3", ((TextView) viewer.findViewById(R.id.pageNumView)).getText().toString());
    }

    @Test
    public void moreThanNinePagesGoOutAsOneZip() throws Exception {
        // Ten pages are written as page0.jpg to page9.jpg, overwriting the first three images of
        // the document stored in threePages.
        doc = document(10);
        pageList();
        tap(R.id.img_share);
        tap(R.id.ll_share_mul_image);

        int entries = 0;
        // With ten pages, EXTRA_STREAM holds a single Uri to a zip file instead of a list of
        // images.
        try (ZipInputStream zip = new ZipInputStream(open(shared().getParcelableExtra(Intent.EXTRA_STREAM)))) {
            while (zip.getNextEntry() != null) entries++;
        }
        assertEquals(10, entries);
    }

    @Test
    public void wordIsForVipOnly() throws Exception {
        pageList();
        tap(R.id.img_share);
        tap(R.id.ll_share_as_word);
        // Choosing Word opens VipActivity instead of a share chooser.
        assertEquals(VipActivity.class.getName(), started().getComponent().getClassName());
    }
}
