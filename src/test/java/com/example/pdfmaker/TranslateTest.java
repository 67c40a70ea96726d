/*
 * Runs OCR into translation end to end against local OcrServer and TranslateServer instances
 * started before each test. Each test recognises a bundled image through OcrTest.recognise,
 * replaces the recognised text, and clicks translate. The intent OCRActivity starts then opens
 * TranslateActivity. The expected translation is the source text prefixed with the bracketed
 * language code. The second test points the translate address at a closed port and expects an
 * empty result.
 */
package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;
import android.widget.Spinner;

import com.example.pdfmaker.activity.edit.OCRActivity;
import com.example.pdfmaker.activity.tools.TranslateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import host.OcrServer;
import host.TranslateServer;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        OcrServer.start();
        TranslateServer.start();
    }

    /**
     * Copies the classpath image to a file because recognise takes a File. REPLACE_EXISTING is
     * needed since createTempFile has already created an empty file at that path. The recognised
     * text is then overwritten with the given words before translate is clicked.
     */
    private TranslateActivity translateFromOcr(String edited) throws Exception {
        File words = File.createTempFile("words", ".png");
        Files.copy(TranslateTest.class.getResourceAsStream("/ocr-words.png"), words.toPath(), StandardCopyOption.REPLACE_EXISTING);
        OCRActivity ocr = OcrTest.recognise(app, words);
        ((EditText) ocr.findViewById(R.id.et_content)).setText(edited);
        ocr.findViewById(R.id.ll_translate).performClick();
        // Builds TranslateActivity from the intent OCRActivity started, so it receives whatever
        // OCRActivity put there.
        return Robolectric.buildActivity(TranslateActivity.class, shadowOf(ocr).getNextStartedActivity()).setup().get();
    }

    private static String text(TranslateActivity translate, int id) {
        return ((EditText) translate.findViewById(id)).getText().toString();
    }

    @Test
    public void theEditedWordsAreTranslatedIntoTheChosenLanguage() throws Exception {
        TranslateActivity translate = translateFromOcr("Hello edited words");
        // Translation completes asynchronously, so this waits until the result field has any text
        // before asserting.
        OcrTest.waitFor(() -> text(translate, R.id.et_trans).length() > 0);
        assertEquals("Hello edited words", text(translate, R.id.et_native));
        // With no language chosen the result carries "[en]", so English is the default target.
        assertEquals("[en] Hello edited words", text(translate, R.id.et_trans));

        // Choosing a target language translates again: the second entry of arrayLanguages is Spanish.
        ((Spinner) translate.findViewById(R.id.spinner_trans_lang)).setSelection(1);
        // Waits for the "[es]" prefix, not for non-empty text, because the earlier English result
        // is still in the field.
        OcrTest.waitFor(() -> text(translate, R.id.et_trans).startsWith("[es]"));
        assertEquals("[es] Hello edited words", text(translate, R.id.et_trans));
    }

    @Test
    public void anUnreachableServerLeavesTheTranslationEmptyAndClosesTheProgress() throws Exception {
        // Port 9 on the loopback address is expected to have no listener, so the translate request
        // fails.
        System.setProperty("pdfmaker.translate.url", "http://127.0.0.1:9/translate");
        TranslateActivity translate = translateFromOcr("Hello");
        // The progress dialog closing is taken as the signal that the failed request has finished.
        // getLatestDialog is the most recently shown dialog.
        OcrTest.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(translate, R.id.et_trans));
    }
}
