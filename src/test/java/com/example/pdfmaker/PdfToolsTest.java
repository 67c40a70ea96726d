package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.example.pdfmaker.service.DBService;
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

@RunWith(RobolectricTestRunner.class)
public class PdfToolsTest {
    private final String[] result = new String[2];

    @Before
    public void setUp() throws Exception {
        ConvertServer.start();
    }

    private ConvertViewModel.IOnConvertFinishedCallback callback() {
        return new ConvertViewModel.IOnConvertFinishedCallback() {
            public void onConvertFinished(String tag, String szFile) { result[0] = szFile; }
            public void onFailed(String tag) { result[1] = tag; }
        };
    }

    @Test
    public void convertToWordWritesThePdfsWordsIntoConvertedFiles() throws Exception {
        File pdf = File.createTempFile("report", ".pdf");
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(pdf));
        doc.open();
        doc.add(new Paragraph("Quarterly report"));
        doc.newPage();
        doc.add(new Paragraph("Second page words"));
        doc.close();

        String file = ConvertViewModel.sharedInstance().startConvertJob("t", pdf.getPath(), "docx", callback());
        assertEquals(file, result[0]);
        assertTrue(file.endsWith(pdf.getName().replace(".pdf", ".docx")));
        try (ZipFile zip = new ZipFile(file)) {
            String xml = new String(zip.getInputStream(zip.getEntry("word/document.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(xml, xml.contains("Quarterly report") && xml.contains("Second page words"));
        }
        assertNotNull(DBService.getInstance().queryPdfById("convert_document"));
    }

    @Test
    public void aFileTheServerCannotConvertFails() throws Exception {
        File notPdf = File.createTempFile("note", ".pdf");
        java.nio.file.Files.writeString(notPdf.toPath(), "not a pdf");
        assertEquals("", ConvertViewModel.sharedInstance().startConvertJob("bad", notPdf.getPath(), "docx", callback()));
        assertEquals("bad", result[1]);
    }
}
