/*
 * Exercises the Doc tab of the home screen under Robolectric. Before each test the library is
 * emptied, and three one-page documents (Invoice, Receipt and Letter) are saved and renamed; the
 * home screen is then built and switched to the Doc tab. `settle` and `until` wait for background
 * queries and tasks by idling the main looper and sleeping, so that pool threads make progress.
 * List contents are read by laying out the RecyclerView and collecting each row's name. Screens
 * the app starts are built by hand with `openStarted`, and their results are handed back with
 * `returnResult`. `document` and `clearLibrary` are also used by LibraryDbTest.
 */
package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.activity.MoveCopyActivity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.SecurityActivity;
import com.example.pdfmaker.activity.SubFolderActivity;
import com.example.pdfmaker.activity.tag.SetTagActivity;
import com.example.pdfmaker.activity.tag.TagActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.example.pdfmaker.vo.TagModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/** The Doc tab's library jobs, from the Doc tab with three documents saved as the import does. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Gallery root, used by the save-to-gallery step.
     */
    @Rule
    public TemporaryFolder gallery = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept instead of the activity so tests can pause and resume the home screen
     * after a result comes back.
     */
    private ActivityController<NewTabMainActivity> home;

    /**
     * Writes a 60×80 JPEG into the app's files directory as the only page, saves a document from
     * it, and gives the document the name the tests look up rows by.
     */
    static PdfFile document(String name) throws Exception {
        File jpg = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".jpg");
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        ImageFile page = new ImageFile();
        page.imagePath = jpg.getPath();
        PdfFile pdf = PdfFile.saveNewPdfFile("", "", new ArrayList<>(Arrays.asList(page)));
        DBService.getInstance().renameFile(pdf, name);
        return pdf;
    }

    /**
     * Empties both tables so a test sees only the documents it creates.
     */
    static void clearLibrary() {
        DBService.getInstance().delete(PdfFile.class);
        DBService.getInstance().delete(ImageFile.class);
    }

    @Before
    public void threeDocumentsOnTheDocTab() throws Exception {
        clearLibrary();
        document("Invoice");
        document("Receipt");
        document("Letter");
        // setup() takes the home screen through create, start and resume.
        home = Robolectric.buildActivity(NewTabMainActivity.class).setup();
        home.get().findViewById(R.id.tv_tab_doc).performClick();
        // The Doc tab loads its list in the background; waiting here for three rows means each
        // test starts from a filled list.
        until(() -> names(doc()).size() == 3);
    }

    /** Main looper and the AsyncTasks behind the progress dialogs. */
    static void settle() throws InterruptedException {
        // Eight rounds of idling with 40 ms sleeps, then one last idle so that messages posted by
        // background work during the final sleep are run.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until done holds, for at most 20 s: queries and tasks on the pools take their time on a busy machine. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each settle; on timeout it returns quietly and leaves
        // the failure to the caller's assertion.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) settle();
    }

    /** The list shows these names, in this order, once its queries are done. */
    static void assertShows(View list, String... expected) throws InterruptedException {
        // Waits for the exact list, then asserts, so a timeout fails with both lists in the
        // message.
        until(() -> Arrays.asList(expected).equals(names(list)));
        assertEquals(Arrays.asList(expected), names(list));
    }

    /** A view of the Doc tab (the Home tab has views of the same ids). */
    private View tab(int id) {
        // The Doc tab is the fragment tagged tab1; searching inside it avoids finding Home tab
        // views with the same id.
        return home.get().getSupportFragmentManager().findFragmentByTag("tab1").getView().findViewById(id);
    }

    private View doc() {
        return tab(R.id.pdfRecyclerView);
    }

    /** Names in list order. */
    static List<String> names(View list) {
        List<String> out = new ArrayList<>();
        RecyclerView rv = (RecyclerView) list;
        // No real window lays the list out, so it is measured and laid out at a fixed 1080×4000 to
        // make the rows bind; rows below that height are not counted.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.fileNameView)).getText().toString());
        }
        return out;
    }

    /**
     * Calls names first so the list is laid out and its children are current; throws with the
     * shown names when no row matches.
     */
    static View row(View list, String name) {
        names(list);
        RecyclerView rv = (RecyclerView) list;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.fileNameView)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name + " in " + names(list));
    }

    /** The popup or dialog shown last. */
    static View top() {
        // The last window view added is the popup or dialog opened most recently.
        ArrayList<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        return windows.get(windows.size() - 1);
    }

    /**
     * Types into the latest dialog's field, presses its button, then settles for the work that the
     * press starts.
     */
    static void enter(int field, String text, int button) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(button).performClick();
        settle();
    }

    private void select(String... names) throws InterruptedException {
        // A long press on the first row starts selection mode; each further row is added through
        // its check mark.
        row(doc(), names[0]).performLongClick();
        for (int i = 1; i < names.length; i++) row(doc(), names[i]).findViewById(R.id.img_checked).performClick();
        settle();
    }

    /**
     * Takes the next started intent, checks that it targets cls, builds that screen from it, and
     * settles.
     */
    private <T extends Activity> T openStarted(Class<T> cls) throws InterruptedException {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, next).setup().get();
        settle();
        return screen;
    }

    /** A screen started for a result finishes and hands its result back to the home screen. */
    private void returnResult(Activity done) throws InterruptedException {
        // Waits up to 20 s for the screen to finish; the assertion makes a timeout fail here.
        until(done::isFinishing);
        assertTrue(done.isFinishing());
        // Results are passed on by hand: the home screen's request is matched with the finished
        // screen's result code and data, and a pause and resume then repeat the lifecycle of
        // returning to the home screen.
        Intent asked = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        shadowOf(home.get()).receiveResult(asked, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        home.pause().resume();
        settle();
    }

    /**
     * Selects one document, chooses move or copy (menuRow) from the popup, picks the folder in the
     * target screen, and confirms with tv_copy for both moves and copies.
     */
    private void moveOrCopy(String name, int menuRow, String folder) throws InterruptedException {
        select(name);
        tab(R.id.ll_move_copy).performClick();
        top().findViewById(menuRow).performClick();
        MoveCopyActivity target = openStarted(MoveCopyActivity.class);
        row(target.findViewById(R.id.pdfRecyclerView), folder).performClick();
        settle();
        target.findViewById(R.id.tv_copy).performClick();
        settle();
        returnResult(target);
    }

    @Test
    public void aNewFolderTakesOneDocumentMovedAndACopyOfAnother() throws Exception {
        tab(R.id.img_new_folder).performClick();
        enter(R.id.et_folder_name, "Work", R.id.tv_confirm);

        moveOrCopy("Invoice", R.id.ll_move, "Work");
        // after a move or copy the Doc tab opens the target folder
        SubFolderActivity work = openStarted(SubFolderActivity.class);
        assertShows(work.findViewById(R.id.pdfRecyclerView), "Invoice");
        assertEquals(View.GONE, tab(R.id.ll_bottom_container).getVisibility()); // and leaves its choosing

        moveOrCopy("Receipt", R.id.ll_copy, "Work");
        work = openStarted(SubFolderActivity.class);
        assertEquals(View.GONE, tab(R.id.ll_bottom_container).getVisibility());
        View workList = work.findViewById(R.id.pdfRecyclerView);
        until(() -> names(workList).size() == 2);
        List<String> inside = names(workList);
        assertEquals(2, inside.size());
        // The copy is listed first with a generated name starting with AltaScanner_, next to the
        // moved Invoice.
        assertTrue(inside.contains("Invoice") && inside.get(0).startsWith("AltaScanner_"));
        // Invoice has left the top level, while Receipt stays there because it was copied.
        assertShows(doc(), "Work", "Letter", "Receipt");

        // a copy made inside the folder and confirmed at the top level goes there
        row(workList, "Invoice").performLongClick();
        settle();
        work.findViewById(R.id.ll_move_copy).performClick();
        top().findViewById(R.id.ll_copy).performClick();
        MoveCopyActivity atTop = openStarted(MoveCopyActivity.class);
        atTop.findViewById(R.id.tv_copy).performClick();
        // This target screen is not passed through returnResult; only the resume reloads the Doc
        // tab, which grows from 3 entries to 4.
        until(atTop::isFinishing);
        home.pause().resume();
        until(() -> names(doc()).size() == 4);
        assertEquals(4, names(doc()).size());
    }

    @Test
    public void renamePinSortSearchAndDelete() throws Exception {
        select("Letter");
        tab(R.id.ll_rename).performClick();
        enter(R.id.fileNameEditText, "Contract", R.id.confirmView);
        // The rename is saved in the background before the list shows the new name.
        until(() -> names(doc()).contains("Contract"));
        assertTrue(names(doc()).contains("Contract"));
        // Back during selection clears it and hides the bottom bar instead of finishing the home
        // screen.
        home.get().onBackPressed(); // back leaves the selection, not the app
        assertFalse(home.get().isFinishing());
        assertEquals(View.GONE, tab(R.id.ll_bottom_container).getVisibility());

        // pinned first, the rest by name
        select("Receipt");
        // The pin action is in the more popup of the selected row.
        tab(R.id.ll_more).performClick();
        top().findViewById(R.id.ll_pin).performClick();
        until(() -> "Receipt".equals(names(doc()).get(0)));
        // Name ascending; the pinned Receipt still comes first.
        tab(R.id.img_sort).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_doc_asc).performClick();
        settle();
        assertShows(doc(), "Receipt", "Contract", "Invoice");
        select("Receipt");
        tab(R.id.ll_more).performClick();
        top().findViewById(R.id.ll_pin).performClick(); // unpin: the list stays
        settle();
        // Once unpinned, Receipt drops into plain name order.
        assertShows(doc(), "Contract", "Invoice", "Receipt");

        EditText search = (EditText) tab(R.id.searchEditText);
        search.setText("voi");
        // Searching is triggered through the editor's search action, as the keyboard would do it.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertShows(doc(), "Invoice");

        String id = null;
        // The id is read before the delete, so that the row's removal can be checked in the
        // database afterwards.
        for (PdfFile file : DBService.getInstance().searchPdfFile("Invoice")) id = file.id;
        select("Invoice");
        tab(R.id.ll_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        settle();
        // The filter voi is still applied, so the list is empty once Invoice is gone.
        assertShows(doc());
        assertNull(DBService.getInstance().queryPdfById(id));

        // Home's recent list searches too
        home.get().findViewById(R.id.tv_tab_home).performClick();
        // The Home tab's fragment is tagged tab0.
        View recent = home.get().getSupportFragmentManager().findFragmentByTag("tab0").getView();
        assertShows(recent.findViewById(R.id.pdfRecyclerView), "Contract", "Receipt"); // the tab's own query first
        search = recent.findViewById(R.id.searchEditText);
        search.setText("ceip");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertShows(recent.findViewById(R.id.pdfRecyclerView), "Receipt");
    }

    @Test
    public void selectedDocumentsShareAsOneZipAndSaveTheirPagesToTheGallery() throws Exception {
        select("Invoice", "Letter");
        tab(R.id.ll_share).performClick();
        Intent chooser = null;
        // The zip is built in the background; up to 100 settles are spent waiting for the chooser
        // intent.
        for (int i = 0; i < 100 && chooser == null; i++) {
            settle();
            chooser = shadowOf(app).getNextStartedActivity();
        }
        // The chooser wraps the share intent in EXTRA_INTENT, and its EXTRA_STREAM holds the zip's
        // content Uri.
        Uri zip = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(app.getContentResolver().openInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.add(e.getName());
        }
        // Sorted because the order of entries inside the zip is not checked.
        Collections.sort(entries);
        assertEquals(Arrays.asList("Invoice.pdf", "Letter.pdf"), entries);

        // Set just before the provider is registered, and cleared again once the files appear so
        // it doesn't stay set for later tests.
        System.setProperty("pdfmaker.gallery", gallery.getRoot().getPath());
        Robolectric.setupContentProvider(host.GalleryProvider.class, MediaStore.AUTHORITY);
        tab(R.id.ll_more).performClick();
        // The selection from the share step is still active, so each of the two one-page documents
        // saves one file into DCIM/AltaScanner under the gallery root.
        top().findViewById(R.id.ll_save_gallery).performClick();
        File saved = new File(gallery.getRoot(), "DCIM/AltaScanner");
        until(() -> saved.list() != null && saved.list().length == 2);
        System.clearProperty("pdfmaker.gallery");
        assertEquals(2, saved.list().length);
    }

    @Test
    public void aNewTagOnTwoDocumentsFiltersTheList() throws Exception {
        // With nothing selected, the tab's tag button opens tag management.
        tab(R.id.ll_tag).performClick();
        TagActivity tags = openStarted(TagActivity.class);
        tags.findViewById(R.id.img_add).performClick();
        enter(R.id.et_folder_name, "Travel", R.id.tv_confirm);
        // The screen is finished by hand so that returnResult can pass its result to the home
        // screen.
        tags.finish();
        returnResult(tags);

        select("Invoice", "Letter");
        tab(R.id.ll_more).performClick();
        top().findViewById(R.id.ll_tag).performClick();
        SetTagActivity setTag = openStarted(SetTagActivity.class);
        // Clicking the chip labelled Travel sets that tag on both selected documents.
        ViewGroup chips = setTag.findViewById(R.id.fl_all_tag);
        for (int i = 0; i < chips.getChildCount(); i++) {
            if ("Travel".equals(((TextView) chips.getChildAt(i)).getText().toString())) chips.getChildAt(i).performClick();
        }
        // Back closes the tag picker; returnResult then hands its result to the home screen.
        setTag.onBackPressed();
        returnResult(setTag);

        tab(R.id.ll_tag).performClick();
        tags = openStarted(TagActivity.class);
        ListView rows = tags.findViewById(R.id.lv_data);
        // The test expects the new tag at position 2 of the tag list, with 2 documents counted.
        int travel = 2;
        assertEquals("Travel", ((TagModel) rows.getAdapter().getItem(travel)).tagName);
        assertEquals(2, ((TagModel) rows.getAdapter().getItem(travel)).count);
        // Choosing the tag filters the Doc tab; the header shows the tag name with its count.
        rows.performItemClick(null, travel, travel);
        returnResult(tags);
        until(() -> names(doc()).size() == 2);
        List<String> tagged = names(doc());
        assertEquals(2, tagged.size());
        assertTrue(tagged.containsAll(Arrays.asList("Invoice", "Letter")));
        assertEquals("Travel(2)", ((TextView) tab(R.id.tv_all_doc)).getText().toString());
    }

    @Test
    public void aLockedFolderOpensOnlyWithTheFolderPassword() throws Exception {
        home.get().findViewById(R.id.tv_tab_setting).performClick();
        home.get().findViewById(R.id.ll_security).performClick();
        SecurityActivity security = openStarted(SecurityActivity.class);
        // Turning the folder lock on asks for the password twice: once to set it and once to
        // confirm it.
        security.findViewById(R.id.switch_folder_lock).performClick();
        enter(R.id.passwordEditText, "2468", R.id.confirmView);
        enter(R.id.passwordEditText, "2468", R.id.confirmView);
        assertTrue(SpUtils.getUseFileFolderLock());

        home.get().findViewById(R.id.tv_tab_doc).performClick();
        settle();
        tab(R.id.img_new_folder).performClick();
        enter(R.id.et_folder_name, "Private", R.id.tv_confirm);
        until(() -> names(doc()).contains("Private"));
        // The row's more button opens the popup that holds lock; locking then asks for the folder
        // password.
        row(doc(), "Private").findViewById(R.id.moreView).performClick();
        top().findViewById(R.id.ll_lock).performClick();
        enter(R.id.passwordEditText, "2468", R.id.confirmView);

        row(doc(), "Private").performClick();
        // A wrong password shows tip18 and starts no screen; the correct one then opens the
        // folder.
        enter(R.id.passwordEditText, "1111", R.id.confirmView);
        assertEquals(app.getString(R.string.tip18), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        enter(R.id.passwordEditText, "2468", R.id.confirmView);
        assertEquals("Private", ((TextView) openStarted(SubFolderActivity.class).findViewById(R.id.tv_title_doc)).getText().toString());
    }
}
