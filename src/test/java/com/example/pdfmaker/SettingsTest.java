/*
 * Exercises the settings area in Robolectric: the app-lock PIN, the paywall text, feedback,
 * sharing, web pages, the rating dialog and the hidden control panel. Each test taps through real
 * activities and builds each screen the app starts with next. show records every screen in shown,
 * so background can pause and stop them all and bring back the topmost unfinished one, which is
 * how a return from the background is simulated. Feedback is checked against host.AppServer, whose
 * received posts posted polls. The database and preferences outlive a single test, so newInstall
 * clears the stored PIN before each one.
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
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.example.pdfmaker.activity.AppLockPinActivity;
import com.example.pdfmaker.activity.ControlTestActivity;
import com.example.pdfmaker.activity.ExportCompleteActivity;
import com.example.pdfmaker.activity.GuiderActivity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.SecurityActivity;
import com.example.pdfmaker.activity.StartActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.activity.WebActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.PdfFile;
import com.example.pdfmaker.vo.SystemParamModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.common.util.MD5;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every screen set up through show, in start order; background reads it from the end to find
     * the top.
     */
    private final List<ActivityController<?>> shown = new ArrayList<>();

    @Before
    public void newInstall() throws Exception {
        // The log of received posts is emptied so a post from an earlier test cannot satisfy
        // posted.
        AppServer.start();
        AppServer.received.clear();
        // The database stays open across the tests of one run: start without a PIN.
        SystemParamModel noPin = new SystemParamModel();
        noPin.param_name = ConstValue.PN_PIN;
        noPin.param_value = "";
        DBService.getInstance().saveOrUpdate(noPin);
    }

    /**
     * idle runs only tasks already due; the tests use idleFor when delayed tasks must run too.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the last tap started, built as the system would. */
    private <T extends Activity> ActivityController<T> next(Class<T> cls) {
        idle();
        // A null intent, meaning nothing was started, fails with a NullPointerException on the
        // next line; a different screen fails the assertion.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Built from the started intent, so its extras reach the new screen.
        return show(Robolectric.buildActivity(cls, intent));
    }

    private <T extends Activity> ActivityController<T> show(ActivityController<T> screen) {
        shown.add(screen.setup());
        return screen;
    }

    /** Every screen goes to the background, then the top one that is left comes back. */
    private void background() {
        // All screens pause and stop, top first, before any comes back, so the app sees the whole
        // task leave.
        for (int i = shown.size() - 1; i >= 0; i--) shown.get(i).pause().stop();
        for (int i = shown.size() - 1; i >= 0; i--) {
            // Finished screens, such as PIN screens closed by a correct PIN, are skipped; only the
            // topmost live one returns.
            if (!shown.get(i).get().isFinishing()) {
                shown.get(i).restart().resume();
                return;
            }
        }
    }

    private static void typePin(Activity pin, String digits) {
        ((EditText) pin.findViewById(R.id.et_input)).setText(digits);
        idle();
    }

    private NewTabMainActivity settingsTab() {
        NewTabMainActivity home = show(Robolectric.buildActivity(NewTabMainActivity.class)).get();
        // The settings tab is opened on a home screen recorded in shown, so it takes part in
        // background.
        home.findViewById(R.id.tv_tab_setting).performClick();
        idle();
        return home;
    }

    @Test
    public void appLockPinIsAskedOnReturnFromTheBackground() {
        settingsTab().findViewById(R.id.ll_security).performClick();
        SecurityActivity security = next(SecurityActivity.class).get();
        // Switching the lock on starts a PIN screen that creates the PIN.
        security.findViewById(R.id.switch_app_lock).performClick();
        Activity create = next(AppLockPinActivity.class).get();
        typePin(create, "1357");
        // The same PIN is typed twice, as entry and confirmation, before the screen closes.
        typePin(create, "1357");
        assertTrue(create.isFinishing());
        // The stored value is the MD5 hex of the digits, not the digits themselves.
        assertEquals(MD5.md5("1357"), DBService.getInstance().getSystemParamByKey(ConstValue.PN_PIN));

        background();
        Activity ask = next(AppLockPinActivity.class).get();
        // A wrong PIN keeps the screen open and shows the tip18 toast.
        typePin(ask, "1111");
        assertFalse(ask.isFinishing());
        assertEquals(app.getString(R.string.tip18), ShadowToast.getTextOfLatestToast());
        typePin(ask, "1357");
        assertTrue(ask.isFinishing());
        // A correct PIN closes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
    }

    @Test
    public void changingThePinAsksTheOldOneAndSwitchingOffAsksThePin() {
        SecurityActivity security = show(Robolectric.buildActivity(SecurityActivity.class)).get();
        security.findViewById(R.id.switch_app_lock).performClick();
        Activity create = next(AppLockPinActivity.class).get();
        typePin(create, "1357");
        typePin(create, "1357");

        // Changing the PIN first asks for the old one; only a correct old PIN starts a second
        // screen for the new one.
        security.findViewById(R.id.ll_change_pin).performClick();
        Activity old = next(AppLockPinActivity.class).get();
        typePin(old, "1357");
        Activity change = next(AppLockPinActivity.class).get();
        typePin(change, "2468");
        typePin(change, "2468");
        assertEquals(MD5.md5("2468"), DBService.getInstance().getSystemParamByKey(ConstValue.PN_PIN));

        Switch lock = security.findViewById(R.id.switch_app_lock);
        // Tapping the switch while it is on asks for the PIN before anything changes, so the
        // switch still reads on straight after the tap.
        lock.performClick();
        assertTrue(lock.isChecked());
        // backing out of the PIN screen leaves the lock on, and the next return from the background asks for the PIN
        ActivityController<AppLockPinActivity> left = next(AppLockPinActivity.class);
        left.get().onBackPressed();
        // Robolectric does not deliver activity results by itself, so receiveResult hands the PIN
        // screen's result code to the security screen as the system would.
        shadowOf(security).receiveResult(left.getIntent(), shadowOf(left.get()).getResultCode(), null);
        assertTrue(lock.isChecked());
        assertTrue(SpUtils.getUserAppLock());
        background();
        ActivityController<AppLockPinActivity> ask = next(AppLockPinActivity.class);
        typePin(ask.get(), "2468");
        shadowOf(security).receiveResult(ask.getIntent(), shadowOf(ask.get()).getResultCode(), null);
        assertTrue(lock.isChecked());
        assertTrue(SpUtils.getUserAppLock());

        // Switching off needs the PIN as well: until it is entered, the stored preference stays
        // on.
        lock.performClick();
        assertTrue(SpUtils.getUserAppLock());
        ActivityController<AppLockPinActivity> off = next(AppLockPinActivity.class);
        typePin(off.get(), "2468");
        shadowOf(security).receiveResult(off.getIntent(), shadowOf(off.get()).getResultCode(), null);
        // Only after the correct PIN does the result turn both the switch and the preference off.
        assertFalse(lock.isChecked());
        assertFalse(SpUtils.getUserAppLock());
    }

    @Test
    public void aNewStartAsksThePinOnceOverTheHomeScreen() {
        SystemParamModel pin = new SystemParamModel();
        pin.param_name = ConstValue.PN_PIN;
        pin.param_value = MD5.md5("1357");
        // A stored PIN with the lock on, as left by an earlier session.
        DBService.getInstance().saveOrUpdate(pin);
        SpUtils.setUserAppLock(true);
        // A new process: the statics start cleared and the application starts again (its second launch).
        PdfApplication.isAppEnterBackground = false;
        // Resetting the background flag and running onCreate again stands for a fresh process.
        app.onCreate();

        show(Robolectric.buildActivity(StartActivity.class));
        next(NewTabMainActivity.class);
        Activity ask = next(AppLockPinActivity.class).get();
        // The null shows that home leads to a single PIN screen, with no second one queued behind
        // it.
        assertNull(shadowOf(app).getNextStartedActivity());
        typePin(ask, "1111");
        assertFalse(ask.isFinishing());
        assertEquals(app.getString(R.string.tip18), ShadowToast.getTextOfLatestToast());
        typePin(ask, "1357");
        assertTrue(ask.isFinishing());

        // a return from the background asks once more, once
        background();
        // The return from the background asks again, and again only once.
        next(AppLockPinActivity.class);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void thePaywallPromisesNoSinglePaymentForSubscriptions() {
        settingsTab().findViewById(R.id.tv_upgrade).performClick();
        VipActivity vip = next(VipActivity.class).get();
        // Checks both plans: their two description lines together must not contain once, in any
        // letter case.
        for (int plan : new int[] {R.id.ll_montyly, R.id.ll_yearly}) {
            vip.findViewById(plan).performClick();
            String text = ((TextView) vip.findViewById(R.id.tv_subscribe_desc)).getText() + " " + ((TextView) vip.findViewById(R.id.tv_subscribe_desc_0)).getText();
            assertFalse(text, text.toLowerCase().contains("once"));
        }
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        settingsTab().findViewById(R.id.ll_feedback).performClick();
        // The feedback dialog is the latest one shown after the tap.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_content)).setText("Crop handles are too small");
        dialog.findViewById(R.id.btn_submit).performClick();
        // Waits for the server to receive a post carrying the typed text, matched inside the JSON
        // params.
        AppServer.Post post = posted("\"content\":\"Crop handles are too small\"");

        String thanks = app.getString(R.string.thanks_for_your_feedback);
        // Polls up to 200 times at 100 ms, about 20 s, for the thanks toast, which comes only
        // after the request finishes.
        for (int i = 0; i < 200 && !thanks.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(thanks, ShadowToast.getTextOfLatestToast());
        assertEquals("feedback/feedback1", post.path);
    }

    /** The post to the app's server whose params hold this text, once it has come (screens such as the paywall post their own). */
    private static AppServer.Post posted(String text) throws InterruptedException {
        // Polls up to 200 times at 100 ms, about 20 s, and locks the list while scanning it in
        // case another thread is adding posts.
        for (int i = 0; i < 200; i++) {
            synchronized (AppServer.received) {
                // Matching is by substring on the raw params text; posts without params are
                // skipped.
                for (AppServer.Post post : AppServer.received) if (post.params != null && post.params.contains(text)) return post;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no post with " + text);
    }

    @Test
    public void emptyFeedbackCannotBeSent() throws Exception {
        settingsTab().findViewById(R.id.ll_feedback).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.et_content);
        // Typing and then clearing makes the change listener see an empty text, instead of relying
        // on the dialog's starting state.
        text.setText("x");
        text.setText("");
        assertFalse(dialog.findViewById(R.id.btn_submit).isEnabled());
        dialog.findViewById(R.id.btn_submit).performClick();
        // Waits half a second for any post before checking that none carries feedSource 1, the
        // source value of the settings dialog's feedback.
        Thread.sleep(500);
        assertTrue(AppServer.received.stream().noneMatch(post -> post.params != null && post.params.contains("\"feedSource\":1,")));
    }

    @Test
    public void shareAppSendsTheStoreLink() {
        settingsTab().findViewById(R.id.ll_share_app).performClick();
        // Sharing goes through a chooser; the real send intent rides in its EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the ending is checked, because the text may carry a message before the link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=pdf.scanner.pdfscanner.scannerapp.scantopdf"));
    }

    @Test
    public void aPageOpensAtItsAddressUnderItsTitle() {
        settingsTab().findViewById(R.id.ll_privacy_policy).performClick();
        WebActivity policy = next(WebActivity.class).get();
        // The privacy page is loaded into the screen's WebView at its fixed address.
        assertEquals("http://legal-pages.example/PrivacyPolicy.html", shadowOf((WebView) policy.findViewById(R.id.web)).getLastLoadedUrl());

        // navThis starts a new web screen with the given title and address; next builds it.
        WebActivity.navThis(policy, "Help", "http://legal-pages.example/Help.html");
        WebActivity help = next(WebActivity.class).get();
        assertEquals("Help", ((TextView) help.findViewById(R.id.txv_common_title)).getText().toString());
        assertEquals("http://legal-pages.example/Help.html", shadowOf((WebView) help.findViewById(R.id.web)).getLastLoadedUrl());
    }

    /** The rating dialog that a finished export shows. */
    private Dialog rateUs() {
        PdfFile pdf = new PdfFile();
        pdf.fileName = "Scan 1";
        // An export complete screen with an empty image list and a named PdfFile is enough to
        // bring up the rating dialog.
        Intent intent = new Intent(app, ExportCompleteActivity.class).putExtra("arrayImages", new ArrayList<>()).putExtra("pdfFile", pdf);
        show(Robolectric.buildActivity(ExportCompleteActivity.class, intent));
        // Advances the looper 600 ms so that tasks posted with a delay of up to that long run
        // before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        return rate;
    }

    @Test
    public void fiveStarsOpenTheStore() {
        Dialog rate = rateUs();
        // Stars are found by tag, and tag 4 gives five stars, so the tags count from 0.
        rate.getWindow().getDecorView().findViewWithTag(4).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store is opened with a market URI built from the app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertFalse(rate.isShowing());
    }

    @Test
    public void fewerStarsAskForFeedbackThatReachesTheServer() throws Exception {
        // Tag 2, three stars, opens a feedback dialog instead of the store.
        rateUs().getWindow().getDecorView().findViewWithTag(2).performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        // The option tagged 0-0 reappears in the post as feedIndexs 0.
        feedback.getWindow().getDecorView().findViewWithTag("0-0").performClick();
        ((EditText) feedback.findViewById(R.id.et_content)).setText("Too slow");
        feedback.findViewById(R.id.tv_submit).performClick();
        assertTrue(posted("\"content\":\"Too slow\"").params.contains("\"feedSource\":2,\"feedIndexs\":\"0\""));
    }

    @Test
    public void controlPanelSettingsAreReadAtTheNextStart() {
        Robolectric.buildActivity(StartActivity.class).setup();
        Activity intro = next(GuiderActivity.class).get();
        long now = SystemClock.uptimeMillis();
        // Only a DOWN event is sent and 10 s of looper time pass, so the toTest view sees a long
        // press that opens the control panel.
        intro.findViewById(R.id.toTest).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Activity panel = next(ControlTestActivity.class).get();
        ((Spinner) panel.findViewById(R.id.spinner_quality)).setSelection(1);
        idle();

        // The static is zeroed and onCreate run again, as on a new start, which must read the
        // stored choice back as 50.
        ConstValue.BITMAP_COMPRESS_QUALITY = 0;
        app.onCreate();
        assertEquals(50, ConstValue.BITMAP_COMPRESS_QUALITY);
    }
}
