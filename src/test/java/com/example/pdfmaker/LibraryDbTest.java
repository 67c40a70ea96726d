/*
 * Checks DBService's library queries directly against the database, without any screens. Each test
 * starts from an emptied library holding three one-page documents, Alpha, Beta and Gamma, made by
 * LibraryTest.document, and one folder, Box. The tests change sort, parent, tag or name fields
 * through DBService, then compare the names, in order, or the counts that the queries return.
 */
package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.vo.PdfFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the library's queries in DBService. */
@RunWith(RobolectricTestRunner.class)
public class LibraryDbTest {
    private final DBService db = DBService.getInstance();
    /**
     * Created again before each test, so ids differ from test to test.
     */
    private PdfFile a, b, c, folder;

    @Before
    public void library() throws Exception {
        // Both the PdfFile and ImageFile tables are emptied, so only these four entries are
        // listed.
        LibraryTest.clearLibrary();
        a = LibraryTest.document("Alpha");
        b = LibraryTest.document("Beta");
        c = LibraryTest.document("Gamma");
        // A folder is a PdfFile row with type "folder" and no pages.
        folder = PdfFile.newInstance();
        folder.fileName = "Box";
        folder.type = "folder";
        db.saveOrUpdate(folder);
    }

    private static List<String> names(List<PdfFile> files) {
        List<String> out = new ArrayList<>();
        for (PdfFile f : files) out.add(f.fileName);
        return out;
    }

    @Test
    public void pinnedComeFirstTheLastPinnedOnTopThenFoldersThenFilesInTheAskedOrder() {
        // Pins Gamma and then Beta by giving each a sort value derived from the current maximum;
        // the expected order puts the later pin on top, then the folder, then the unpinned Alpha.
        db.updatePdfIntgerField("sort", db.getPdfFileMaxSort() - 1, c.id);
        db.updatePdfIntgerField("sort", db.getPdfFileMaxSort() - 1, b.id);
        assertEquals(Arrays.asList("Beta", "Gamma", "Box", "Alpha"), names(db.searchPdfFile("", true, "fileName desc", "", "")));
        // a search by part of a name leaves folders and files that do not match out
        assertEquals(Arrays.asList("Gamma"), names(db.searchPdfFile("amm", true, "fileName asc", "", "")));
    }

    @Test
    public void aFilesParentDecidesWhereItIsListedAndAFolderCountsItsEntries() {
        // Setting Alpha's pid to the folder's id moves it into Box.
        db.updateField("pid", folder.id, a.id);
        // With an empty parent argument only top-level entries are listed; with the folder's id
        // only its contents are listed.
        assertEquals(Arrays.asList("Box", "Beta", "Gamma"), names(db.searchPdfFile("", true, "fileName asc", "", "")));
        assertEquals(Arrays.asList("Alpha"), names(db.searchPdfFile("", true, "fileName asc", folder.id, "")));
        assertEquals(1, db.getPdfFolderCount(folder.id));
        // the Home list holds the files of every depth, and no folders
        assertEquals(3, db.searchHomePdfFile("", false).size());
    }

    @Test
    public void aTagFilterMatchesWholeIdsAndMinusOneMeansUntagged() {
        // Tag ids are stored as comma-terminated lists; a filter on 3 must match "3,7," but not
        // "13,".
        db.updateTagIds("13,", a.id);
        db.updateTagIds("3,7,", b.id);
        assertEquals(Arrays.asList("Beta"), names(db.searchPdfFile("", false, "fileName asc", "", "3")));
        // With a filter of -1, only the untagged Gamma is left.
        assertEquals(Arrays.asList("Gamma"), names(db.searchPdfFile("", false, "fileName asc", "", "-1")));
        assertEquals(1, db.queryPdfCount("", "-1"));
        assertEquals(3, db.queryPdfCount("", "0")); // the 'All Documents' row
    }

    @Test
    public void namesAreUniqueAmongFilesAndAmongFoldersApart() {
        // The second argument chooses folder names (true) or file names (false); Box is taken only
        // among folders.
        assertTrue(db.queryExistFileName("Box", true));
        assertFalse(db.queryExistFileName("Box", false));
        // A name with an apostrophe must come back unchanged from the database.
        db.renameFile(a, "It's");
        assertEquals("It's", db.queryPdfById(a.id).fileName);
        // Once the document is deleted, its name is free again.
        db.deletePdfFile(a.id);
        assertFalse(db.queryExistFileName("It's", false));
    }
}
