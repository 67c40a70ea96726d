/*
 * Runs the app's QR flows in Robolectric against a generated barcode picture and checks the text
 * on the result screen. picture draws a ZXing-encoded code, or nothing, onto a white JPEG. The
 * camera tests hand that JPEG's path to the app through the pdfmaker.camera system property.
 * importOne serves the picture from a folder named in pdfmaker.gallery through a content provider
 * registered under the MediaStore authority. until pumps the main looper, builds every activity
 * the app starts and keeps the newest in top. A test must therefore call until after each tap that
 * starts a screen, before it uses top.
 */
package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.example.pdfmaker.activity.ImportActivity;
import com.example.pdfmaker.activity.NewCamera2Activity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.qrcode.QRCodeActivity;
import com.example.pdfmaker.activity.qrcode.QRResultStringActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

/** The camera's QR tab scans a code; its gallery entry decodes one chosen picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanTest {
    /**
     * A fresh folder for each test holds the generated pictures.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen under test; only the tests and until replace it.
     */
    private Activity top;

    @Before
    public void setUp() {
        // Granted up front so no permission request stops the camera or gallery screens.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Cleared so that a path set by an earlier test in the same JVM cannot carry over.
        System.clearProperty("pdfmaker.camera");
    }

    /** A white 600×800 picture with the code (or, for null, nothing) in its middle. */
    private File picture(File folder, String text, BarcodeFormat format, int w, int h) throws Exception {
        // The canvas is always 600 by 800; w and h size only the code, so they must fit inside it.
        BufferedImage image = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 600, 800);
        if (text != null) {
            // Dark modules are set to black (RGB 0) at an offset that centres a w by h code, e.g.
            // 400 by 200 starts at (100, 300).
            BitMatrix m = new MultiFormatWriter().encode(text, format, w, h);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    if (m.get(x, y)) image.setRGB((600 - w) / 2 + x, (800 - h) / 2 + y, 0);
        }
        // Needed because importOne passes a Pictures subfolder that does not exist yet.
        folder.mkdirs();
        // The name is always the same, so a second call in one folder overwrites the first
        // picture.
        File f = new File(folder, "code.jpg");
        ImageIO.write(image, "jpg", f);
        return f;
    }

    /** Lets background work and timers run, opening each screen that gets started, until one of type cls shows. */
    private <T extends Activity> T until(Class<T> cls) throws Exception {
        // At most 300 rounds, each moving the looper clock on 100 ms and sleeping 20 ms; if the
        // screen never shows, cls.cast throws ClassCastException for a screen of another type and
        // returns null when top is null.
        for (int i = 0; i < 300 && !cls.isInstance(top); i++) {
            // idleFor advances simulated time, so delayed posts and timers fire as well as tasks
            // already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents without an explicit component, such as implicit views, are left unbuilt.
            if (next != null && next.getComponent() != null) {
                // setup takes the screen through create, start and resume with the started intent,
                // as a system launch would.
                top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            Thread.sleep(20);
        }
        return cls.cast(top);
    }

    private String resultText() {
        return ((TextView) top.findViewById(R.id.handle_result_tv)).getText().toString();
    }

    @Test
    public void cameraQrTabReadsAUrlThatOpensAndCopies() throws Exception {
        String url = "https://example.org/hello";
        System.setProperty("pdfmaker.camera", picture(dir.getRoot(), url, BarcodeFormat.QR_CODE, 400, 400).getPath());
        top = Robolectric.buildActivity(NewTabMainActivity.class).setup().get();
        // The camera screen must show and settle for 200 ms of looper time before the QR tab
        // indicator is tapped.
        top.findViewById(R.id.tv_camera).performClick();
        until(NewCamera2Activity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        top.findViewById(R.id.ll_indicator_3).performClick();

        until(QRResultStringActivity.class);
        assertEquals(url, resultText());
        // Open is expected to hand the URL to the system as an ACTION_VIEW intent rather than to
        // open it itself.
        top.findViewById(R.id.handle_open_layout).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(url, open.getDataString());
        // the result text is selectable: select all, then the selection's Copy
        TextView text = top.findViewById(R.id.handle_result_tv);
        text.onTextContextMenuItem(android.R.id.selectAll);
        text.onTextContextMenuItem(android.R.id.copy);
        assertEquals(url, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void cameraQrTabReadsAnEan13HeldLevel() throws Exception {
        System.setProperty("pdfmaker.camera", picture(dir.getRoot(), "4006381333931", BarcodeFormat.EAN_13, 400, 200).getPath());
        // Opening the QR screen directly, with no camera tab, still scans the picture named by the
        // property.
        top = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        until(QRResultStringActivity.class);
        assertEquals("4006381333931", resultText());
    }

    /** Opens the QR screen's gallery and decodes the one picture chosen there. */
    private void importOne(String text, BarcodeFormat format, int w, int h) throws Exception {
        // The picture goes into a Pictures subfolder of the root that pdfmaker.gallery names.
        picture(new File(dir.getRoot(), "Pictures"), text, format, w, h);
        System.setProperty("pdfmaker.gallery", dir.getRoot().getPath());
        // Registers host.GalleryProvider under MediaStore's authority, so the app's media queries
        // are answered from the test folder.
        Robolectric.setupContentProvider(host.GalleryProvider.class, MediaStore.AUTHORITY);
        top = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        top.findViewById(R.id.ll_gallery).performClick();
        // The selector ticks the only picture, then importTextView confirms the choice.
        until(ImportActivity.class).findViewById(R.id.v_selector).performClick();
        top.findViewById(R.id.importTextView).performClick();
    }

    @Test
    public void importedEan13PictureShowsItsDigits() throws Exception {
        importOne("4006381333931", BarcodeFormat.EAN_13, 400, 200);
        until(QRResultStringActivity.class);
        assertEquals("4006381333931", resultText());
        // The result screen also shows the format's enum name.
        assertEquals("EAN_13", ((TextView) top.findViewById(R.id.handle_format_tv2)).getText().toString());
    }

    @Test
    public void importedPictureWithNoCodeSaysRecognitionFailed() throws Exception {
        // A null text leaves the picture blank, so the format and size go unused.
        importOne(null, null, 0, 0);
        String failed = app.getString(R.string.recognize_err);
        // Polls up to 500 rounds of 100 ms looper time until the failure toast appears.
        for (int i = 0; i < 500 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        // A failed decode leaves the import screen on top and starts no result screen.
        assertTrue(top instanceof ImportActivity && shadowOf(app).getNextStartedActivity() == null);
    }
}
