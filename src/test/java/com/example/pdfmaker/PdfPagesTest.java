/*
 * Robolectric tests of the Tools tab's page tools: PDF to images, importing a PDF, merging,
 * extracting pages and rearranging them. setUp writes a three-page Report.pdf into Downloads with
 * iText, grants storage permissions and opens the home screen on Tools. Screens started by the app
 * are taken up with until(), which runs the main looper, polls for the next start of a given
 * class, builds that screen from a parcel copy and keeps another copy in started. Screens that
 * return results are connected with receiveResult, and results are checked through DBService page
 * lists read by document id.
 */
package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.activity.tools.ImageFileAdjustmentActivity;
import com.example.pdfmaker.activity.tools.PdfDocManagerSelectActivity;
import com.example.pdfmaker.activity.tools.PdfExtractSelectedActivity;
import com.example.pdfmaker.activity.tools.PdfFileListActivity;
import com.example.pdfmaker.activity.tools.PdfMergeActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Tools tab: PDF to images, import PDF, merge, extract and arrange pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfPagesTest {
    /**
     * The Robolectric application, whose shadow holds the queue of started intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The home screen opened in setUp; tool() and pickReport search and act on its window.
     */
    private NewTabMainActivity home;
    /** The extras the last screen opened by until was started with (the screen may take them off its intent). */
    private Intent started;

    /** A three-page PDF among the device's files, and the home screen on its Tools tab. */
    @Before
    public void setUp() throws Exception {
        // Downloads under the emulated external storage; mkdirs creates it in case it does not
        // exist yet.
        File download = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(new File(download, "Report.pdf")));
        doc.open();
        // Each paragraph goes on its own page. The first newPage comes before any content, so
        // iText adds no blank page and the file has three pages.
        for (String words : new String[]{"Alpha page one", "Bravo page two", "Charlie page three"}) {
            doc.newPage();
            doc.add(new Paragraph(words));
        }
        doc.close();
        // Read and write storage are granted so the app's file list can read Downloads without
        // asking.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home = Robolectric.buildActivity(NewTabMainActivity.class).setup().get();
        home.findViewById(R.id.tv_tab_tools).performClick();
        idle();
    }

    private static void idle() {
        // This runs main-looper tasks due within the next 300 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Lets background work run until the app starts a screen of type cls, which opens with a copy of its intent. */
    private <T extends Activity> T until(Class<T> cls) throws Exception {
        // Intents for other classes are also removed from the queue and dropped, so a screen
        // started earlier does not block the wait. This allows at most 400 rounds.
        for (int i = 0; i < 400; i++) {
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                // Two separate copies are made: one kept in started for the test to read, one
                // handed to the screen, which may change its own.
                started = copy(next);
                T screen = Robolectric.buildActivity(cls, copy(next)).setup().get();
                idle();
                return screen;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + cls.getSimpleName() + " started");
    }

    /** A copy of the intent, as the system hands one to another screen. */
    static Intent copy(Intent intent) {
        // The intent is written to a Parcel, rewound with setDataPosition(0) so reading starts at
        // the first byte, read back through Intent.CREATOR, and the parcel is recycled. An extra
        // that cannot be written makes this throw, as a real start would.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    static View withText(View v, String text) {
        // Hidden views and everything under them are skipped, so only text the user could see is
        // matched.
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = withText(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    /** Taps the tool of the Tools tab with this name. */
    private void tool(String name) {
        // If no shown view has the name, v is null and the climb below throws a
        // NullPointerException.
        View v = withText(home.getWindow().getDecorView(), name);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Tools → name → the device's file list → Report.pdf, handed back to the Tools tab. */
    private void pickReport(String name) throws Exception {
        tool(name);
        PdfFileListActivity files = until(PdfFileListActivity.class);
        AdapterView<?> list = files.findViewById(R.id.lv_data);
        // The file list fills in the background; this waits at most 400 rounds for its first item.
        for (int i = 0; i < 400 && list.getCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        int at = 0;
        while (!((File) list.getItemAtPosition(at)).getName().equals("Report.pdf")) at++;
        list.performItemClick(null, at, at);
        // home started the file list for a result; its result code and intent are passed back by
        // hand.
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(asked, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
    }

    @Test
    public void pdfToImagesGivesADocumentOfTheThreePagesDrawn() throws Exception {
        pickReport("PDF to Images");
        until(PageListActivity.class);
        // The intent kept by until() holds the page images under "arrayImages", one per PDF page.
        List<ImageFile> images = (List<ImageFile>) started.getSerializableExtra("arrayImages");
        assertEquals(3, images.size());
        // the page is drawn on white, its words in black
        Bitmap first = BitmapFactory.decodeFile(images.get(0).imagePath);
        // Pixel (5, 5) is in the page's corner margin and must be opaque white.
        assertEquals(0xffffffff, first.getPixel(5, 5));
    }

    @Test
    public void anImportedPdfJoinsTheLibrary() throws Exception {
        // The library size before the import; importing adds exactly one document.
        int before = DBService.getInstance().searchPdfFile("", false).size();
        pickReport("Import PDF");
        until(PageListActivity.class);
        List<PdfFile> docs = DBService.getInstance().searchPdfFile("", false);
        assertEquals(before + 1, docs.size());
        // The test takes the first document of the search as the imported one.
        assertEquals(3, paths(docs.get(0).id).size());
    }

    /** A document of n pages stored as the import screen stores one. */
    private static PdfFile document(int n) throws Exception {
        // Each page is a 60 × 80 solid colour: the green byte is i × 80, so pages 0, 1 and 2 are
        // black, green 80 and green 160, and their JPEG files differ.
        ArrayList<ImageFile> pages = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Bitmap page = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
            page.eraseColor(0xff000000 | (i * 80 << 8));
            // The file is named by System.nanoTime(), so documents made in one test don't
            // overwrite each other's pages.
            File file = new File(PathUtils.getImageFinalRootPath(), System.nanoTime() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                page.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            ImageFile image = new ImageFile();
            image.imagePath = file.getPath();
            pages.add(image);
        }
        return PdfFile.saveNewPdfFile("", "", pages);
    }

    /**
     * The stored page paths of a document, in the order DBService returns them, which is page
     * order.
     */
    private static List<String> paths(String pdfId) {
        List<String> paths = new ArrayList<>();
        for (ImageFile page : DBService.getInstance().getImageFileLists(pdfId)) paths.add(page.imagePath);
        return paths;
    }

    /** The row of the document list showing this document. */
    private static View row(Activity screen, PdfFile doc) throws Exception {
        RecyclerView rows = screen.findViewById(R.id.pdfRecyclerView);
        for (int i = 0; i < 400; i++) {
            for (int j = 0; j < rows.getChildCount(); j++) {
                // Rows without a fileNameView, or whose tag is not a PdfFile, are skipped.
                View name = rows.getChildAt(j).findViewById(R.id.fileNameView);
                if (name != null && name.getTag() instanceof PdfFile && ((PdfFile) name.getTag()).id.equals(doc.id)) return rows.getChildAt(j);
            }
            idle();
            Thread.sleep(50);
        }
        throw new AssertionError("no row for " + doc.fileName);
    }

    /** Merge PDF → add files → the documents picked → back on the merge screen. */
    private PdfMergeActivity mergeOf(PdfFile... docs) throws Exception {
        tool("Merge PDF");
        PdfMergeActivity merge = until(PdfMergeActivity.class);
        // Adding files opens the document picker; each picked row is clicked, and tv_merge returns
        // the choice to the merge screen through receiveResult.
        merge.findViewById(R.id.ll_add_file).performClick();
        PdfDocManagerSelectActivity picker = until(PdfDocManagerSelectActivity.class);
        for (PdfFile doc : docs) row(picker, doc).performClick();
        picker.findViewById(R.id.tv_merge).performClick();
        Intent asked = shadowOf(merge).getNextStartedActivityForResult().intent;
        shadowOf(merge).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        return merge;
    }

    @Test
    public void twoAndThreePagesMergeIntoOneDocumentOfFive() throws Exception {
        PdfFile two = document(2), three = document(3);
        mergeOf(two, three).findViewById(R.id.ll_merge).performClick();
        until(PageListActivity.class);
        PdfFile merged = (PdfFile) started.getSerializableExtra("pdfFile");
        assertEquals(5, paths(merged.id).size());
        // The merge leaves the two-page source document as it was.
        assertEquals(2, paths(two.id).size());
    }

    @Test
    public void aMergeOfOneDocumentIsRefused() throws Exception {
        View button = mergeOf(document(2)).findViewById(R.id.ll_merge);
        // With a single document picked, the merge button is disabled.
        assertFalse(button.isEnabled());
        // a finger's tap on the disabled button starts nothing
        long t = SystemClock.uptimeMillis();
        // Real touch events are sent because performClick would call the click listener even on a
        // disabled view; a disabled view takes the touches without clicking.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pagesOneAndThreeAreExtractedIntoANewDocument() throws Exception {
        PdfFile doc = document(3);
        tool("Extract Pages");
        row(until(PdfDocManagerSelectActivity.class), doc).performClick();
        PdfExtractSelectedActivity extract = until(PdfExtractSelectedActivity.class);
        AdapterView<?> grid = extract.findViewById(R.id.galleryView);
        // Grid positions 0 and 2 are pages one and three.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 2);
        extract.findViewById(R.id.tv_extract).performClick();
        until(PageListActivity.class);
        PdfFile made = (PdfFile) started.getSerializableExtra("pdfFile");
        List<String> source = paths(doc.id), pages = paths(made.id);
        assertEquals(2, pages.size());
        // Byte lengths stand for identity: the new pages are the same files as source pages one
        // and three, because each source page has a different colour.
        assertEquals(new File(source.get(0)).length(), new File(pages.get(0)).length());
        assertEquals(new File(source.get(2)).length(), new File(pages.get(1)).length());
    }

    @Test
    public void aPageDraggedToTheFrontLeadsTheDocument() throws Exception {
        PdfFile doc = document(3);
        List<String> before = paths(doc.id);
        tool("Arrange Pages");
        row(until(PdfDocManagerSelectActivity.class), doc).performClick();
        ImageFileAdjustmentActivity adjust = until(ImageFileAdjustmentActivity.class);
        ViewGroup grid = adjust.findViewById(R.id.galleryView);
        // The drag starts at the third cell and ends on the first, 20 pixels inside each.
        View from = grid.getChildAt(2), to = grid.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.getX() + 20, from.getY() + 20, 0));
        // Holding past the long-press timeout plus 100 ms starts the drag before any move is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_MOVE, to.getX() + 20, to.getY() + 20, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, to.getX() + 20, to.getY() + 20, 0));
        adjust.findViewById(R.id.btn_back).performClick();
        until(PageListActivity.class);
        // Page three is expected to move to the front and the others to shift back: [2, 0, 1].
        assertEquals(List.of(before.get(2), before.get(0), before.get(1)), paths(doc.id));
    }
}
