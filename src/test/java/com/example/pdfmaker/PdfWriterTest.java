/*
 * Exports a list of pictures through PdfUtils.createPdf and reads the resulting file back with
 * iText's PdfReader to check page order, page size, failure handling and encryption. page writes a
 * blank JPEG of a chosen size into the temporary folder. write runs the export and pumps the main
 * looper until the success callback hands back a path. pictureWidths reads each page's image
 * width, so every page can be matched to its source picture by size. The tests share only the
 * temporary folder rule, which JUnit creates fresh for each test.
 */
package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.pdfmaker.callback.OnCreatePdfCallback;
import com.example.pdfmaker.utils.PdfUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The PDF writer behind every export (PdfUtils.createPdf over service/createpdf's CreatePdf, iText 5). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfWriterTest {
    /**
     * The folder holds both the source JPEGs and the PDF, because write passes its root as the
     * output directory.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Only the size matters: a black RGB JPEG of w by h lets pictureWidths tell the pages apart,
     * e.g. widths 300, 100 and 200 lead back to c, a and b.
     */
    private ImageFile page(String name, int w, int h) throws Exception {
        File f = dir.newFile(name + ".jpg");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
        ImageFile image = new ImageFile();
        image.imagePath = f.getPath();
        return image;
    }

    /**
     * Returns the path the success callback reported, or null if none arrived within the wait.
     */
    private String write(ArrayList<ImageFile> pages, String password) throws Exception {
        // A one-element array lets the anonymous callback pass the path out, since a captured
        // local must be effectively final.
        String[] out = new String[1];
        // Only the pages, the output folder, the name out and the password vary between tests;
        // every other argument stays fixed.
        PdfUtils.createPdf(pages, "", dir.getRoot().getPath(), "", "out", password, false, true, null, new OnCreatePdfCallback() {
            @Override
            public void onCreateSuccess(boolean bCloseProgress, String szPdfPath) {
                out[0] = szPdfPath;
            }

            @Override
            public void onProgress(int value) {
            }
        });
        // Up to 400 rounds of 50 ms, about 20 s: idling the main looper runs anything posted to
        // it, including the callback, and the sleep gives background work time to finish.
        for (int i = 0; i < 400 && out[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return out[0];
    }

    /** The width of the picture on each page, in page order. */
    private static List<Integer> pictureWidths(PdfReader reader) {
        List<Integer> widths = new ArrayList<>();
        // PdfReader numbers pages from 1, so p runs from 1 to getNumberOfPages inclusive.
        for (int p = 1; p <= reader.getNumberOfPages(); p++) {
            PdfDictionary xobjects = reader.getPageN(p).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
            // Takes the first XObject in the page's resources, which assumes each page holds
            // exactly one picture; getPdfObject resolves the reference to the image dictionary
            // itself.
            PdfDictionary image = (PdfDictionary) PdfReader.getPdfObject(xobjects.get(xobjects.getKeys().iterator().next()));
            widths.add(image.getAsNumber(PdfName.WIDTH).intValue());
        }
        return widths;
    }

    @Test
    public void onePagePerImageInListOrderOnA4LeavingOutTheAddTile() throws Exception {
        ArrayList<ImageFile> pages = new ArrayList<>();
        pages.add(page("c", 300, 400));
        pages.add(page("a", 100, 140));
        pages.add(page("b", 200, 150));
        ImageFile add = new ImageFile();
        // An entry whose path is add must yield no page, so four entries give three widths.
        add.imagePath = "add";
        pages.add(add);

        PdfReader reader = new PdfReader(write(pages, null));
        // Pages follow list order (c, a, b), not file-name order.
        assertEquals(List.of(300, 100, 200), pictureWidths(reader));
        // These portrait pictures of mixed sizes get A4 pages of 595 by 842 points.
        Rectangle a4 = reader.getPageSize(1);
        assertEquals(595, (int) a4.getWidth());
        assertEquals(842, (int) a4.getHeight());
        assertFalse(reader.isEncrypted());
    }

    @Test
    public void landscapeImagesOfOneSizeGivePagesOfThatSize() throws Exception {
        ArrayList<ImageFile> pages = new ArrayList<>();
        // Two landscape pictures of one size: here the page takes the picture's own size, 800 by
        // 600, instead of A4.
        pages.add(page("x", 800, 600));
        pages.add(page("y", 800, 600));

        Rectangle size = new PdfReader(write(pages, null)).getPageSize(2);
        assertEquals(800, (int) size.getWidth());
        assertEquals(600, (int) size.getHeight());
    }

    @Test
    public void aPageWhosePictureIsGoneLeavesNoPdfAndSaysSo() throws Exception {
        ArrayList<ImageFile> pages = new ArrayList<>();
        pages.add(page("gone", 300, 400));
        // The file is deleted after the ImageFile has taken its path, so the path now points at
        // nothing.
        new File(pages.get(0).imagePath).delete();

        // The callback must still report a path, or new File(null) would throw; no file may exist
        // at that path.
        assertFalse(new File(write(pages, null)).exists());
        assertEquals("Failed to create the PDF.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPasswordLocksThePdfForTheUserAndTheAppsOwnerPassword() throws Exception {
        ArrayList<ImageFile> pages = new ArrayList<>();
        pages.add(page("p", 300, 400));
        String pdf = write(pages, "1234");

        // iText refuses to open a file that has a user password, and throws BadPasswordException,
        // when none is given.
        try {
            new PdfReader(pdf);
            throw new AssertionError("opened without a password");
        } catch (BadPasswordException expected) {
            // locked
        }
        assertEquals(1, new PdfReader(pdf, "1234".getBytes()).getNumberOfPages());
        // The app's fixed owner password must open the file with full permissions.
        assertTrue(new PdfReader(pdf, "PDF Maker".getBytes()).isOpenedWithFullPermissions());
    }
}
