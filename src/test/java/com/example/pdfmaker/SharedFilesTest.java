/*
 * Robolectric tests of files that another app shares to this app or opens with it. Each file is
 * written to the cache directory, as a two-page PDF made with iText or an image made with javax
 * ImageIO, and handed over as a FileProvider content Uri. send checks that the manifest resolves
 * the intent to the chosen entry, starts that entry, and waits until BaseActivity reports the
 * intent as read and no dialog is showing. It then returns the pages from PageListActivity's
 * static list, without the add tile. The tests check page counts, pixel colours, the size of
 * rendered PDF pages, what is stored after back, and which MIME types the entries accept.
 */
package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.example.pdfmaker.activity.BaseActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.activity.PageListActivity1;
import com.example.pdfmaker.activity.PageListActivity2;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Files another app shares to the app or opens with it: the manifest's entries, then BaseActivity.thread_sharedOrOpen. */
@RunWith(RobolectricTestRunner.class)
public class SharedFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The entry screen the last send started. */
    private Activity screen;

    /** A file of the sending app, handed over as a content Uri. */
    private Uri file(String name, int rgb) throws Exception {
        // Files share the cache directory, so sending the same name again overwrites the earlier
        // file.
        File f = new File(app.getCacheDir(), name);
        // A name ending in ".pdf" gets two text pages and rgb is unused. Any other name gets a 200
        // × 300 image filled with rgb.
        if (name.endsWith(".pdf")) {
            Document doc = new Document();
            PdfWriter.getInstance(doc, new FileOutputStream(f));
            doc.open();
            doc.add(new Paragraph("Page one"));
            doc.newPage();
            doc.add(new Paragraph("Page two"));
            doc.close();
        } else {
            BufferedImage image = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics paint = image.getGraphics();
            paint.setColor(new Color(rgb));
            paint.fillRect(0, 0, 200, 300);
            // The ImageIO format is the text after the last dot, so "a.jpg" is written as "jpg"
            // and "anim.gif" as "gif".
            ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), f);
        }
        // each test has its own data folder: the provider's roots, kept across tests, are read again
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        return FileProvider.getUriForFile(app, "com.example.pdfmaker.provider", f);
    }

    /** The system picks the entry the user chose among those the manifest declares for the intent, and starts it. */
    private List<ImageFile> send(Intent intent, Class<? extends PageListActivity> entry) throws Exception {
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        // The entry must be among the activities the manifest declares for this intent; otherwise
        // starting it explicitly would skip the manifest check.
        assertTrue(found.stream().anyMatch(r -> r.activityInfo.name.equals(entry.getName())));
        intent.setClassName(app, entry.getName()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        screen = Robolectric.buildActivity(entry, intent).setup().get();
        // The wait runs up to 400 rounds of idling plus 50 ms (about 20 seconds), while the screen
        // still holds unread input or a dialog is showing.
        for (int i = 0; i < 400 && (BaseActivity.isSharedOrOpen(screen) || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(BaseActivity.isSharedOrOpen(screen)); // the screen has read what was sent
        List<ImageFile> pages = new ArrayList<>(PageListActivity.imageFileList);
        // The add tile sits in the same list but is not a page, so it is dropped before counting.
        pages.removeIf(ImageFile::isAddMark);
        return pages;
    }

    @Test
    public void twoSharedImagesMakeANewDocumentOfTwoPages() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(file("a.jpg", 0xff0000), file("b.jpg", 0x0000ff))));
        List<ImageFile> pages = send(share, PageListActivity2.class);

        assertEquals(2, pages.size());
        // each page is its own copy of the photo shared
        int[] colors = {BitmapFactory.decodeFile(pages.get(0).imagePath).getPixel(100, 150), BitmapFactory.decodeFile(pages.get(1).imagePath).getPixel(100, 150)};
        // A strong red on the first page and a strong blue on the second, sampled at the centre
        // (100,150), show that order is kept and each photo has its own page. Both colours go into
        // the failure message.
        assertTrue(colors[0] + " " + colors[1], android.graphics.Color.red(colors[0]) > 200 && android.graphics.Color.blue(colors[1]) > 200);

        // device back keeps the document with both pages
        screen.onBackPressed();
        // The document id is read from the screen's private pdfFile field, because the back press
        // saves the document asynchronously.
        String id = ReflectionHelpers.<PdfFile>getField(screen, "pdfFile").id;
        // Polls until the document row exists and has at least two images; the following asserts
        // then require exactly two.
        for (int i = 0; i < 400 && (DBService.getInstance().queryPdfById(id) == null || DBService.getInstance().getImageFileLists(id) == null
                || DBService.getInstance().getImageFileLists(id).size() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(DBService.getInstance().queryPdfById(id) != null);
        assertEquals(2, DBService.getInstance().queryPdfById(id).pageNum);
        assertEquals(2, DBService.getInstance().getImageFileLists(id).size());

        // with a title from the sender, each photo still keeps its own page
        share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putExtra(Intent.EXTRA_TITLE, "Scan")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(file("c.jpg", 0xff0000), file("d.jpg", 0x0000ff))));
        pages = send(share, PageListActivity2.class);
        colors = new int[]{BitmapFactory.decodeFile(pages.get(0).imagePath).getPixel(100, 150), BitmapFactory.decodeFile(pages.get(1).imagePath).getPixel(100, 150)};
        assertTrue(colors[0] + " " + colors[1], android.graphics.Color.red(colors[0]) > 200 && android.graphics.Color.blue(colors[1]) > 200);
    }

    @Test
    public void aViewedPdfOpensAsADocumentOfItsPageImages() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(file("two.pdf", 0), "application/pdf");
        List<ImageFile> pages = send(view, PageListActivity1.class);

        assertEquals(2, pages.size());
        // an A4 page, 595 x 842 points, drawn at one pixel a point
        assertEquals(842, BitmapFactory.decodeFile(pages.get(1).imagePath).getHeight());
        // the page's text in dark on white, not a black page
        android.graphics.Bitmap first = BitmapFactory.decodeFile(pages.get(0).imagePath);
        // A point in the lower half of page one is expected to be near white, so the page is not
        // rendered black.
        assertTrue(android.graphics.Color.red(first.getPixel(300, 600)) > 240);
        boolean text = false;
        for (int x = 30; x < 150; x++) for (int y = 30; y < 70; y++) text |= android.graphics.Color.red(first.getPixel(x, y)) < 100;
        assertTrue(text);
    }

    @Test
    public void theEntriesAreOfferedOnlyTheTypesTheyRead() throws Exception {
        for (String type : new String[]{"image/jpeg", "image/png", "application/pdf", "image/gif"}) {
            Intent share = new Intent(Intent.ACTION_SEND).setType(type);
            // Only the type is set, with no data: jpeg, png and pdf must each resolve to some
            // entry, and gif must resolve to none.
            assertEquals(type, !type.equals("image/gif"), !app.getPackageManager().queryIntentActivities(share, 0).isEmpty());
        }
    }

    @Test
    public void aFileThatIsNeitherPdfNorJpegPngBmpIsTurnedAway() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, file("anim.gif", 0x00ff00));
        assertEquals(0, send(share, PageListActivity2.class).size());
    }
}
