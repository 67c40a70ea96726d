/*
 * Runs the image-to-PDF flow end to end under Robolectric. The setup writes three JPEGs into
 * separate folders of a temporary gallery, points the app's gallery provider at that root, and
 * opens the import screen. `until` stands in for the system's back stack: it advances the main
 * looper in 100 ms steps and builds each screen the app starts, keeping the newest one in `top`.
 * The main test goes through import, page editor, page list, export and save, then polls the
 * gallery for a three-page PDF. It then reopens the document and deletes a page; the second test
 * checks the toast shown when nothing is selected.
 */
package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import com.example.pdfmaker.activity.ExportCompleteActivity;
import com.example.pdfmaker.activity.ImportActivity;
import com.example.pdfmaker.activity.MulPageListEditActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.vo.PdfFile;
import com.itextpdf.text.pdf.PdfReader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** Home's 'image to PDF': gallery photos → import → page editor → page list → export → the PDF saved to local. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportToPdfTest {
    /**
     * A fresh root for each test; the exported PDF is searched for under it.
     */
    @Rule
    public TemporaryFolder gallery = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen the test currently drives; `until` replaces it each time the app starts another
     * screen.
     */
    private Activity top;

    @Before
    public void photosInTheGallery() throws Exception {
        // Three different fills, one per photo, each written as p0.jpg to p2.jpg in its own
        // folder, Camera0 to Camera2.
        int[] colors = {0xff8080, 0x80ff80, 0x8080ff};
        for (int i = 0; i < 3; i++) {
            BufferedImage image = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
            image.getGraphics().setColor(new Color(colors[i]));
            image.getGraphics().fillRect(0, 0, 300, 400);
            File f = new File(gallery.newFolder("Camera" + i), "p" + i + ".jpg");
            ImageIO.write(image, "jpg", f);
        }
        // The property must be set before the provider is registered under MediaStore.AUTHORITY
        // and before the import screen builds its photo list.
        System.setProperty("pdfmaker.gallery", gallery.getRoot().getPath());
        Robolectric.setupContentProvider(host.GalleryProvider.class, MediaStore.AUTHORITY);
        // Granted up front so the flow doesn't stop at a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the app's double-tap guard keeps the last tap's time in a static: a tap of an earlier test (on its own clock) is forgotten
        org.robolectric.util.ReflectionHelpers.setStaticField(com.example.pdfmaker.utils.ClickUtils.class, "lastClick150msTime", 0L);
        // setup() takes the import screen through create, start and resume, so its photo list can
        // be clicked right away.
        Intent intent = new Intent(app, ImportActivity.class).putExtra("from", "doc").putExtra("subFrom", "");
        top = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
    }

    /** Lets background work and timers run, opening each screen that gets started, until one of type cls shows. */
    private <T extends Activity> T until(Class<T> cls) throws Exception {
        // 600 rounds is up to 60 s of looper time, and at least 12 s of real time because of the
        // 20 ms sleeps.
        return until(cls, 600);
    }

    private <T extends Activity> T until(Class<T> cls, int rounds) throws Exception {
        // Stops as soon as `top` has the wanted type; with 5 rounds the caller gets control back
        // after at most half a second of looper time.
        for (int i = 0; i < rounds && !cls.isInstance(top); i++) {
            // idleFor moves the paused looper's clock forward, so delayed posts and timers fire,
            // not just the messages already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            // Only intents naming a component are turned into screens; other started intents are
            // taken off the queue and dropped.
            if (next != null && next.getComponent() != null) {
                // as between processes, the started screen gets its own copy of the extras
                android.os.Parcel parcel = android.os.Parcel.obtain();
                next.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                next = Intent.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                // The new screen replaces `top`; the previous one is neither finished nor
                // destroyed, much like an entry left on the back stack.
                top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            // Gives the app's background threads real time, which the looper clock does not
            // provide.
            Thread.sleep(20);
        }
        // Returns null when the rounds run out, so callers can assert on the result.
        return cls.isInstance(top) ? cls.cast(top) : null;
    }

    @Test
    public void threePhotosBecomeAThreePagePdfSavedToLocal() throws Exception {
        top.findViewById(R.id.ll_select_all).performClick();
        top.findViewById(R.id.importTextView).performClick();
        // Import runs in the background before the page editor is started.
        until(MulPageListEditActivity.class);
        // the editor's 'next' leaves crop mode first, then hands the pages on
        for (int i = 0; i < 200 && !(top instanceof PageListActivity); i++) {
            if (i % 40 == 0 && top instanceof MulPageListEditActivity) top.findViewById(R.id.ll_next).performClick();
            until(PageListActivity.class, 5);
        }
        // If the loop ended without the page list, this gives it one more full wait before the
        // assertion.
        PageListActivity pages = until(PageListActivity.class);
        assertNotNull("the page list, not " + top, pages);
        pages.findViewById(R.id.iv_export).performClick();
        until(ExportCompleteActivity.class).findViewById(R.id.ll_save_to_local).performClick();
        int pageCount = 0;
        // PdfReader throws IOException while the file is still incomplete, so the page count is
        // read again on each pass, up to 300 times, until it is 3.
        for (int i = 0; i < 300 && pageCount != 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            // find returns the first .pdf met in a depth-first walk of the gallery root.
            File pdf = find(gallery.getRoot());
            try {
                if (pdf != null) pageCount = new PdfReader(pdf.getPath()).getNumberOfPages();
            } catch (java.io.IOException stillBeingWritten) {
            }
        }
        assertEquals(3, pageCount);
        // the page list behind keeps its add tile after the pages
        assertTrue(PageListActivity.imageFileList.size() == 4 && PageListActivity.imageFileList.get(3).isAddMark());

        // the document reopened (Docs → the document): page 01 deleted in its page list is deleted from the document
        PdfFile doc = org.robolectric.util.ReflectionHelpers.getField(pages, "pdfFile");
        Intent reopen = new Intent(app, PageListActivity.class).putExtra("pdfFile", doc).putExtra("from", "")
                .putExtra("arrayImages", new ArrayList<>(DBService.getInstance().getImageFileLists(doc.id)));
        PageListActivity reopened = Robolectric.buildActivity(PageListActivity.class, reopen).setup().get();
        // Marks the first page through the shared static list, then deletes it using the
        // confirmation dialog's button.
        PageListActivity.imageFileList.get(0).isChecked = 2;
        reopened.findViewById(R.id.img_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        // The deletion finishes asynchronously; polls until the database holds 2 pages for the
        // document, starting from the 3 exported.
        for (int i = 0; i < 600 && DBService.getInstance().getImageFileLists(doc.id).size() != 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(2, DBService.getInstance().getImageFileLists(doc.id).size());
    }

    /**
     * Depth-first in listFiles order, descending into each directory; returns null when the
     * directory can't be listed or holds no .pdf.
     */
    private static File find(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File f : files) {
            File hit = f.isDirectory() ? find(f) : f.getName().endsWith(".pdf") ? f : null;
            if (hit != null) return hit;
        }
        return null;
    }

    @Test
    public void importingWithNothingSelectedAsksForAPhoto() {
        // With no photo selected, import shows tip12 and the import screen stays open.
        top.findViewById(R.id.importTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.tip12), ShadowToast.getTextOfLatestToast());
        assertTrue(top instanceof ImportActivity && !top.isFinishing());
    }
}
