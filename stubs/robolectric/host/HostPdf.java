// Stand-in for the native PDF renderers absent under Robolectric (android.graphics.pdf.PdfRenderer, pdfium behind PDFView): PDFBox draws the pages.
package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfPasswordException;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Doc is the renderer both shadows hand on to (open, page count, page size, draw a page into a Bitmap, close); other
 * stand-ins may use it too. Shadows (src/test/resources/robolectric.properties): Renderer and Page for
 * android.graphics.pdf.PdfRenderer, Pdfium for the native half of pdfium-android's PdfiumCore.
 */
public final class HostPdf {
    private HostPdf() {
    }

    /** An open PDF document. */
    public static final class Doc implements Closeable {
        private final PDDocument pdf;
        private final PDFRenderer renderer;

        private Doc(PDDocument pdf) {
            this.pdf = pdf;
            this.renderer = new PDFRenderer(pdf);
        }

        /** Reads the whole file behind fd (from its start, leaving its position alone); a wrong password throws InvalidPasswordException. */
        public static Doc open(ParcelFileDescriptor fd, String password) throws IOException {
            FileChannel channel = new FileInputStream(fd.getFileDescriptor()).getChannel();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
            for (long at = 0; ; ) {
                buffer.clear();
                int n = channel.read(buffer, at);
                if (n < 0) break;
                out.write(buffer.array(), 0, n);
                at += n;
            }
            return open(out.toByteArray(), password);
        }

        public static Doc open(byte[] data, String password) throws IOException {
            return new Doc(PDDocument.load(data, password == null ? "" : password));
        }

        public synchronized int pageCount() {
            return pdf.getNumberOfPages();
        }

        /** Width and height of the page as shown (its rotation applied), in points. */
        public synchronized float[] pageSize(int index) {
            PDPage page = pdf.getPage(index);
            PDRectangle box = page.getCropBox();
            boolean turned = page.getRotation() % 180 != 0;
            return turned ? new float[] {box.getHeight(), box.getWidth()} : new float[] {box.getWidth(), box.getHeight()};
        }

        /**
         * Draws page index over the bitmap's pixels: pageToBitmap maps page points to bitmap pixels, clip (may be null)
         * limits the drawing; with white the page's area is painted white first.
         */
        public synchronized void render(int index, Bitmap bitmap, AffineTransform pageToBitmap, Rect clip, boolean white) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            if (clip != null) g.clipRect(clip.left, clip.top, clip.width(), clip.height());
            g.transform(pageToBitmap);
            if (white) {
                float[] size = pageSize(index);
                g.setColor(java.awt.Color.WHITE);
                g.fill(new java.awt.geom.Rectangle2D.Float(0, 0, size[0], size[1]));
            }
            // PDFBox first clears the page's area with the background colour: it draws on a clear layer laid over the bitmap
            BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D lg = layer.createGraphics();
            lg.setRenderingHints(g.getRenderingHints());
            lg.setTransform(g.getTransform());
            lg.setClip(g.getClip());
            lg.setBackground(new java.awt.Color(0, 0, 0, 0));
            try {
                renderer.renderPageToGraphics(index, lg, 1f);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                lg.dispose();
                g.dispose();
            }
            Graphics2D over = image.createGraphics();
            over.drawImage(layer, 0, 0, null);
            over.dispose();
            image.getRGB(0, 0, w, h, pixels, 0, w);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        @Override
        public synchronized void close() {
            try {
                pdf.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** android.graphics.pdf.PdfRenderer: a document without a user password; pages in points, drawn to fit the bitmap unless a transform is given. */
    @Implements(PdfRenderer.class)
    public static class Renderer {
        @RealObject
        private PdfRenderer real;
        private Doc doc;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            try {
                doc = Doc.open(input, "");
            } catch (InvalidPasswordException e) {
                throw new SecurityException("password required or incorrect password");
            }
        }

        @Implementation
        protected int getPageCount() {
            return doc.pageCount();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Unlike the platform's PdfRenderer, which throws IllegalStateException while another
            // page is still open, this stub lets any number of pages be open at once.
            if (index < 0 || index >= doc.pageCount()) throw new IllegalArgumentException("Invalid page index");
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {
            doc.close();
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private Doc doc;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.doc = ((Renderer) Shadow.extract(renderer)).doc;
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return (int) doc.pageSize(index)[0];
        }

        @Implementation
        protected int getHeight() {
            return (int) doc.pageSize(index)[1];
        }

        /**
         * The renderMode is ignored here, and the bitmap's config is not checked. The platform
         * throws IllegalArgumentException for a mode other than display or print, and for a bitmap
         * that is not ARGB_8888.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            AffineTransform toBitmap;
            if (transform == null) {
                toBitmap = AffineTransform.getScaleInstance(destination.getWidth() / (double) getWidth(),
                        destination.getHeight() / (double) getHeight());
            } else {
                float[] m = new float[9];
                transform.getValues(m);
                toBitmap = new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X],
                        m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]);
            }
            doc.render(index, destination, toBitmap, destClip, false);
        }

        /**
         * Closing a page does nothing in this stub. The platform's Page.close releases the page
         * and marks it closed.
         */
        @Implementation
        protected void close() {
        }
    }

    /** pdfium-android's natives: documents and pages are numbered handles; a page handle is its document's handle and index. */
    @Implements(PdfiumCore.class)
    public static class Pdfium {
        private static final Map<Long, Doc> DOCS = new ConcurrentHashMap<>();
        private static final AtomicLong NEXT = new AtomicLong(1);

        private static PdfDocument document(Doc doc, ParcelFileDescriptor fd) {
            long handle = NEXT.getAndIncrement();
            DOCS.put(handle, doc);
            PdfDocument document = ReflectionHelpers.callConstructor(PdfDocument.class);
            ReflectionHelpers.setField(document, "mNativeDocPtr", handle);
            ReflectionHelpers.setField(document, "parcelFileDescriptor", fd);
            return document;
        }

        private static Doc open(ParcelFileDescriptor fd, byte[] data, String password) throws IOException {
            try {
                return fd != null ? Doc.open(fd, password) : Doc.open(data, password);
            } catch (InvalidPasswordException e) {
                throw new PdfPasswordException("Password required or incorrect password.");
            }
        }

        @Implementation
        public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
            return document(open(fd, null, password), fd);
        }

        @Implementation
        public PdfDocument newDocument(byte[] data, String password) throws IOException {
            return document(open(null, data, password), null);
        }

        private static Doc doc(long page) {
            return DOCS.get(page >> 20);
        }

        private static int index(long page) {
            return (int) (page & 0xFFFFF);
        }

        @Implementation
        protected void nativeCloseDocument(long doc) {
            Doc closed = DOCS.remove(doc);
            if (closed != null) closed.close();
        }

        @Implementation
        protected int nativeGetPageCount(long doc) {
            return DOCS.get(doc).pageCount();
        }

        @Implementation
        protected long nativeLoadPage(long doc, int index) {
            // A page handle here is the document handle shifted up 20 bits, with the index in the
            // low bits. It is not a native pointer, and no page is loaded. For example, document 3
            // and page 5 give 3 << 20 | 5 = 3145733, which doc and index split back into 3 and 5.
            return doc << 20 | index;
        }

        @Implementation
        protected long[] nativeLoadPages(long doc, int from, int to) {
            long[] pages = new long[to - from + 1];
            for (int i = 0; i < pages.length; i++) pages[i] = nativeLoadPage(doc, from + i);
            return pages;
        }

        @Implementation
        protected int nativeGetPageWidthPixel(long page, int dpi) {
            return (int) (doc(page).pageSize(index(page))[0] * dpi / 72);
        }

        @Implementation
        protected int nativeGetPageHeightPixel(long page, int dpi) {
            return (int) (doc(page).pageSize(index(page))[1] * dpi / 72);
        }

        @Implementation
        protected int nativeGetPageWidthPoint(long page) {
            return (int) doc(page).pageSize(index(page))[0];
        }

        @Implementation
        protected int nativeGetPageHeightPoint(long page) {
            return (int) doc(page).pageSize(index(page))[1];
        }

        @Implementation
        protected Size nativeGetPageSizeByIndex(long doc, int index, int dpi) {
            float[] size = DOCS.get(doc).pageSize(index);
            return new Size((int) (size[0] * dpi / 72), (int) (size[1] * dpi / 72));
        }

        /** Draws the page scaled to width x height with its top left corner at (startX, startY) of the bitmap, on white. */
        @Implementation
        protected void nativeRenderPageBitmap(long page, Bitmap bitmap, int dpi, int startX, int startY, int width, int height,
                                              boolean annotations) {
            // The dpi argument plays no part in the drawing: the page is scaled to width and
            // height alone. The annotations flag is not passed on to PDFBox.
            float[] size = doc(page).pageSize(index(page));
            AffineTransform toBitmap = AffineTransform.getTranslateInstance(startX, startY);
            toBitmap.scale(width / size[0], height / size[1]);
            doc(page).render(index(page), bitmap, toBitmap, null, true);
        }

        /**
         * Every metadata tag reads as an empty string in this stub, whereas pdfium returns the
         * document's own metadata text.
         */
        @Implementation
        protected String nativeGetDocumentMetaText(long doc, String tag) {
            return "";
        }

        /**
         * No page reports a link in this stub, whereas pdfium returns the page's link annotations.
         */
        @Implementation
        protected long[] nativeGetPageLinks(long page) {
            return new long[0];
        }
    }
}
