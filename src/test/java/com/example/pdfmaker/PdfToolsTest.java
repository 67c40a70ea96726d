/*
 * Robolectric tests of document conversion: PDF to Word from the Tools tab, with its VIP gate and
 * the converted file shown under the Docs tab; renaming, sharing and deleting on the
 * converted-files screen; and a failed conversion through ConvertViewModel. ConvertServer.start()
 * runs before each test, and FileProvider's static root cache is cleared so paths from earlier
 * tests don't carry over. The screens are driven with clicks, main-looper idling and hand-built
 * results, as in PdfPagesTest, whose withText and copy helpers are reused here.
 */
package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.pdfmaker.viewmodel.ConvertViewModel;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import host.ConvertServer;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.example.pdfmaker.activity.ConvertResultActivity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.activity.tools.PdfFileListActivity;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.vo.PdfFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PdfToolsTest {
    /**
     * result[0] receives the converted file's path on success, and result[1] receives the job tag
     * on failure.
     */
    private final String[] result = new String[2];

    @Before
    public void setUp() throws Exception {
        ConvertServer.start();
        // FileProvider keeps the roots it found in a static cache: forget the last test's storage
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    }

    /**
     * A callback that only records what the conversion reports, into result.
     */
    private ConvertViewModel.IOnConvertFinishedCallback callback() {
        return new ConvertViewModel.IOnConvertFinishedCallback() {
            public void onConvertFinished(String tag, String szFile) { result[0] = szFile; }
            public void onFailed(String tag) { result[1] = tag; }
        };
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * The climb goes up from the given view to the first clickable ancestor; a null view throws
     * here.
     */
    private static void tap(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /**
     * Unlike PdfPagesTest.until, this does not wait: the very next started intent must be for cls,
     * and it is given to the screen without a copy.
     */
    private <T extends Activity> T opened(Class<T> cls) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, next).setup().get();
        idle();
        return screen;
    }

    @Test
    public void pdfToWordFromTheToolsTabIsForVipsAndListsTheWordsUnderConvertedFiles() throws Exception {
        // A one-paragraph Minutes.pdf in Downloads is the file to convert.
        File download = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(new File(download, "Minutes.pdf")));
        doc.open();
        doc.add(new Paragraph("Board meeting minutes"));
        doc.close();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NewTabMainActivity home = Robolectric.buildActivity(NewTabMainActivity.class).setup().get();
        home.findViewById(R.id.tv_tab_tools).performClick();
        idle();

        // Before any purchase, "PDF to Word" only opens VipActivity.
        tap(PdfPagesTest.withText(home.getWindow().getDecorView(), "PDF to Word"));
        assertEquals(VipActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The same lifetime purchase as in PdfOptionsTest is fed to the billing manager, after
        // which the tool opens the file list.
        PdfApplication.mBillingSubscribe.getmBillingManager().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"lifetime\",\"purchaseState\":0,"
                        + "\"purchaseToken\":\"t\",\"acknowledged\":true}", "sig")));
        idle();
        tap(PdfPagesTest.withText(home.getWindow().getDecorView(), "PDF to Word"));

        PdfFileListActivity files = opened(PdfFileListActivity.class);
        AdapterView<?> list = files.findViewById(R.id.lv_data);
        for (int i = 0; i < 400 && list.getCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        // The first entry of the file list is picked, and its result is passed back to home by
        // hand.
        list.performItemClick(null, 0, 0);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        View name = null;
        // This waits up to 300 rounds of 100 ms for a shown dialog with a file-name field, which
        // appears when the conversion ends.
        for (int i = 0; i < 300 && name == null; i++) {
            Thread.sleep(100);
            idle();
            Dialog shown = ShadowDialog.getLatestDialog();
            name = shown != null && shown.isShowing() ? shown.findViewById(R.id.tv_file_name) : null;
        }
        // The result takes the PDF's base name with a .docx extension.
        assertEquals("Minutes.docx", ((TextView) name).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Docs → the converted documents' folder
        home.findViewById(R.id.tv_tab_doc).performClick();
        idle();
        // The list lives in the fragment tagged "tab1".
        RecyclerView rows = home.getSupportFragmentManager().findFragmentByTag("tab1").getView().findViewById(R.id.pdfRecyclerView);
        // Rows are clicked until a screen start is queued; peekNextStartedActivity leaves it in
        // the queue for opened() to take.
        for (int i = 0; i < 400 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            for (int j = 0; j < rows.getChildCount(); j++) {
                Object shown = rows.getChildAt(j).findViewById(R.id.fileNameView).getTag();
                // The converted documents' folder is the row whose PdfFile id is
                // "convert_document".
                if (shown instanceof PdfFile && "convert_document".equals(((PdfFile) shown).id)) rows.getChildAt(j).performClick();
            }
            Thread.sleep(50);
            idle();
        }
        ConvertResultActivity converted = opened(ConvertResultActivity.class);
        assertNotNull(PdfPagesTest.withText(converted.getWindow().getDecorView(), "Minutes"));
        try (ZipFile zip = new ZipFile(new File(PathUtils.getConvertResultPath(), "Minutes.docx"))) {
            // A .docx is a zip file, and its body text is in word/document.xml, read here as
            // UTF-8.
            String xml = new String(zip.getInputStream(zip.getEntry("word/document.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(xml, xml.contains("Board meeting minutes"));
        }
    }

    @Test
    public void aConvertedFileIsRenamedSharedAndDeleted() throws Exception {
        // A three-byte .xls in the converted-results folder is enough for the screen to list; it
        // shows as "Budget", without the extension.
        File sheet = new File(PathUtils.getConvertResultPath(), "Budget.xls");
        java.nio.file.Files.write(sheet.toPath(), new byte[]{1, 2, 3});
        ConvertResultActivity screen = Robolectric.buildActivity(ConvertResultActivity.class).setup().get();
        idle();
        // Tapping the entry selects it for the rename, share and delete actions below.
        tap(PdfPagesTest.withText(screen.getWindow().getDecorView(), "Budget"));

        screen.findViewById(R.id.ll_rename).performClick();
        idle();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_rename)).setText("Budget 2027");
        rename.findViewById(R.id.tv_rename_confirm).performClick();
        idle();
        File renamed = new File(PathUtils.getConvertResultPath(), "Budget 2027.xls");
        // Renaming keeps the .xls extension and moves the file, so only the new name exists.
        assertTrue(renamed.exists() && !sheet.exists());

        screen.findViewById(R.id.ll_share_selected).performClick();
        // The share is sent through a chooser; the intent inside it under EXTRA_INTENT sends one
        // stream whose type is not an image type.
        Intent share = shadowOf(app).getNextStartedActivity();
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(1, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertFalse(sent.getType(), sent.getType().startsWith("image/"));

        screen.findViewById(R.id.ll_delete).performClick();
        idle();
        // Deleting asks first; tv_delete in the confirmation dialog removes the file and its
        // entry.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        idle();
        assertFalse(renamed.exists());
        assertNull(PdfPagesTest.withText(screen.getWindow().getDecorView(), "Budget 2027"));
    }

    @Test
    public void aFileTheServerCannotConvertFails() throws Exception {
        // A temp file with a .pdf name but plain-text content.
        File notPdf = File.createTempFile("note", ".pdf");
        java.nio.file.Files.writeString(notPdf.toPath(), "not a pdf");
        // The failed job returns an empty string, and onFailed has already reported the tag "bad"
        // by the time the assertion runs, with no wait.
        assertEquals("", ConvertViewModel.sharedInstance().startConvertJob("bad", notPdf.getPath(), "docx", callback()));
        assertEquals("bad", result[1]);
    }
}
