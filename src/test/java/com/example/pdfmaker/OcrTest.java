/*
 * Drives the image-to-text screen under Robolectric. Each test starts a local OCR host and builds
 * two page images: a bundled picture of words and a flat blank one. It then opens OCRActivity
 * through its navThis entry and pumps the main looper until a toast appears or the text box fills.
 * The tests check the recognised text, the copy and share buttons, the error toasts for a blank
 * page and an unreachable server, and the txt and doc export from the translate screen. They also
 * check how GoogleOcr.detectText lays out a JSON answer. Recognition is pointed at a server
 * through the system property pdfmaker.ocr.url.
 */
package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.amazonaws.services.GoogleOcr;
import com.example.pdfmaker.activity.edit.OCRActivity;
import com.example.pdfmaker.activity.tools.TranslateActivity;
import com.example.pdfmaker.vo.ImageFile;
import com.sun.net.httpserver.HttpServer;

import org.apache.poi.hwpf.HWPFDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import host.OcrServer;

@RunWith(RobolectricTestRunner.class)
public class OcrTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * words holds a copy of the bundled ocr-words.png. blank is a 200x200 PNG filled in one flat
     * colour, so it carries no text to find; both are recreated before every test.
     */
    private File words, blank;

    @Before
    public void setUp() throws Exception {
        OcrServer.start();
        words = File.createTempFile("words", ".png");
        // REPLACE_EXISTING is needed because createTempFile has already created the target;
        // without it the copy throws FileAlreadyExistsException.
        Files.copy(OcrTest.class.getResourceAsStream("/ocr-words.png"), words.toPath(), StandardCopyOption.REPLACE_EXISTING);
        blank = File.createTempFile("blank", ".png");
        BufferedImage white = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        white.getGraphics().fillRect(0, 0, 200, 200);
        ImageIO.write(white, "png", blank);
    }

    /**
     * Idles the main looper and sleeps 100 ms per round until done answers true, for at most 600
     * rounds (about a minute). It returns silently on time-out, so callers must assert the outcome
     * themselves.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** The editor's hand-on for "image to text": OCRActivity over the pages, recognising them at once. */
    static OCRActivity recognise(Application app, File... pages) throws InterruptedException {
        // A bare Activity acts as the caller so navThis has something to start OCRActivity from;
        // the intent it started is read back and used to build the OCR screen.
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<ImageFile> list = new ArrayList<>();
        for (File page : pages) {
            ImageFile imageFile = new ImageFile();
            imageFile.imagePath = page.getPath();
            list.add(imageFile);
        }
        OCRActivity.navThis(editor, "imageToText", list);
        OCRActivity ocr = Robolectric.buildActivity(OCRActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        // The wait ends on whichever comes first: a toast on the error paths, or any text in
        // et_content on success.
        waitFor(() -> ShadowToast.getLatestToast() != null || ((EditText) ocr.findViewById(R.id.et_content)).length() > 0);
        return ocr;
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aPageOfPrintedWordsShowsItsWordsToCopyAndShare() throws Exception {
        OCRActivity ocr = recognise(app, words);
        // The exact string, trailing blank lines and dashed separator included, is what ends up in
        // et_content for the bundled page, so any layout change there breaks this check.
        assertEquals("Hello World Scanner test page\n\n\n\n--------------------------------------------------\n\n", text(ocr, R.id.et_content));

        ocr.findViewById(R.id.ll_copy).performClick();
        // Only the prefix is compared for the clipboard and the shared text, so separators after
        // the words don't matter.
        assertTrue(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString().startsWith("Hello World"));
        ocr.findViewById(R.id.ll_share).performClick();
        // The started activity wraps the real send intent in EXTRA_INTENT, as a chooser does, so
        // the text is read from the inner intent.
        Intent send = shadowOf(ocr).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hello World"));
    }

    @Test
    public void anImageWithoutWordsSaysNothingWasRecognised() throws Exception {
        OCRActivity ocr = recognise(app, blank);
        // A page without words must give the recognize_err toast and leave the text box empty.
        assertEquals(app.getString(R.string.recognize_err), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(ocr, R.id.et_content));
    }

    @Test
    public void anUnreachableServerSaysNetworkError() throws Exception {
        // Points recognition at a loopback port the test expects nothing to answer on, so the
        // request fails and network_error must show.
        System.setProperty("pdfmaker.ocr.url", "http://127.0.0.1:9/v1/images:annotate");
        recognise(app, words);
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTextIsExportedAsTxtAndDoc() throws Exception {
        // TranslateActivity takes its translation from the host started here; the export buttons
        // are only used once et_trans holds text.
        host.TranslateServer.start();
        Activity ocr = Robolectric.buildActivity(Activity.class).setup().get();
        TranslateActivity.navThis(ocr, "en", "Hello World");
        TranslateActivity translate = Robolectric.buildActivity(TranslateActivity.class, shadowOf(ocr).getNextStartedActivity()).setup().get();
        waitFor(() -> text(translate, R.id.et_trans).length() > 0);

        translate.findViewById(R.id.ll_export).performClick();
        // Export opens a popup whose txt and word entries are tapped through its content view;
        // each choice shares a file, which sharedFile reads back.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_export_as_txt).performClick();
        try (InputStream in = app.getContentResolver().openInputStream(sharedFile(translate))) {
            assertEquals("[en] Hello World", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        translate.findViewById(R.id.ll_export).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_export_as_word).performClick();
        try (InputStream in = app.getContentResolver().openInputStream(sharedFile(translate))) {
            // The word export must parse as a binary .doc with HWPFDocument; only the start of its
            // range text is compared because the range ends with paragraph marks.
            assertTrue(new HWPFDocument(in).getRange().text().startsWith("[en] Hello World"));
        }
    }

    /**
     * Takes the shared content URI from the wrapped send intent, after asserting the read grant
     * flag, without which a receiving app could not open it.
     */
    private static Uri sharedFile(Activity activity) {
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** Cloud Vision's answer: symbols joined, a space after SPACE and EOL_SURE_SPACE breaks, a line after each paragraph and block. */
    @Test
    public void theAnswerIsReadPageByBlockByParagraph() throws Throwable {
        // One page, two blocks: the first holds paragraphs [Hi SPACE, yo LINE_BREAK] and [A
        // EOL_SURE_SPACE, b without break], and the second holds [Z with lower-case space].
        String answer = "{\"responses\":[{\"fullTextAnnotation\":{\"pages\":[{\"blocks\":["
                + "{\"paragraphs\":[{\"words\":[" + word("Hi", "SPACE") + "," + word("yo", "LINE_BREAK") + "]},"
                + "{\"words\":[" + word("A", "EOL_SURE_SPACE") + "," + word("b", null) + "]}]},"
                + "{\"paragraphs\":[{\"words\":[" + word("Z", "space") + "]}]}]}]}}]}";
        // Trace: "Hi"+" ", "yo" with LINE_BREAK adds nothing, paragraph end adds "\n"; then "A"+"
        // ", "b", "\n"; block end "\n"; "Z" gets a space despite the lower case, then paragraph
        // and block newlines, giving "Z \n\n".
        assertEquals("Hi yo\nA b\n\nZ \n\n", detect(answer));
        // A response with no fullTextAnnotation yields an empty string, not an error.
        assertEquals("", detect("{\"responses\":[{}]}"));
    }

    /**
     * One symbol per character, and only the last one carries detectedBreak, or none when
     * breakType is null; word("Hi","SPACE") gives symbols H and i, with the break on i.
     */
    private static String word(String text, String breakType) {
        StringBuilder symbols = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String property = i == text.length() - 1 && breakType != null ? ",\"property\":{\"detectedBreak\":{\"type\":\"" + breakType + "\"}}" : "";
            symbols.append(i > 0 ? "," : "").append("{\"text\":\"").append(text.charAt(i)).append("\"").append(property).append("}");
        }
        return "{\"symbols\":[" + symbols + "]}";
    }

    private String detect(String answer) throws Throwable {
        // Port 0 lets the system choose a free port, read back through getAddress when the
        // property is set.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        System.setProperty("pdfmaker.ocr.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            // blank's path is only the image that gets sent; the server's answer is fixed whatever
            // the image holds.
            return GoogleOcr.detectText(blank.getPath());
        } finally {
            // Stopped in finally, so a throwing detectText does not leave the server bound for
            // later tests.
            server.stop(0);
        }
    }
}
