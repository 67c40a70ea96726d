package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.activity.StartActivity;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.GoogleAdsUtils;
import com.example.pdfmaker.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** The ads on a later start that opens a document from the Doc tab; no ad ever fills on this host. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void aLaterStartWithADocument() throws Exception {
        // a new process: the ads SDK has not started, and the first open's skip of the interstitial is behind
        ReflectionHelpers.setStaticField(GoogleAdsUtils.class, "instance", null);
        GlobalSetting.isFirstShowFullAds = false;
        SpUtils.setAppLaunchTimeAdded();
        LibraryTest.clearLibrary();
        LibraryTest.document("Invoice");
    }

    @After
    public void notVip() {
        GlobalSetting.isVip = false;
    }

    /** How many ad events were logged before the tap on the document. */
    private int beforeTap;

    /** Start → home → Doc tab → the document; returns the analytics events of the ads logged meanwhile. */
    private List<String> openTheDocumentFromTheStart() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        LibraryTest.settle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        NewTabMainActivity home = Robolectric.buildActivity(NewTabMainActivity.class, next).setup().get();
        home.findViewById(R.id.tv_tab_doc).performClick();
        LibraryTest.settle();
        View list = home.getSupportFragmentManager().findFragmentByTag("tab1").getView().findViewById(R.id.pdfRecyclerView);
        LibraryTest.until(() -> LibraryTest.names(list).contains("Invoice"));
        beforeTap = ads().size();
        LibraryTest.row(list, "Invoice").performClick();
        LibraryTest.settle();
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PageListActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(PageListActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return ads();
    }

    private static List<String> ads() {
        return ShadowLog.getLogsForTag("FA").stream().map(l -> l.msg.split(" ")[1])
                .filter(e -> e.startsWith("ADS_")).collect(Collectors.toList());
    }

    @Test
    public void aFreeUserOpeningADocumentPassesTheInterstitialThatDoesNotFill() throws Exception {
        List<String> ads = openTheDocumentFromTheStart();

        assertTrue(ads.toString(), ads.contains("ADS_ADMOB_INITIALIZE"));
        // asked for when the document opens (the start's own requests come 2 s after the SDK starts)
        assertEquals(ads.toString(), "ADS_MED_INTERSTITIAL_REQ", ads.get(beforeTap));
        assertTrue(ads.toString(), ads.contains("ADS_MED_INTERSTITIAL_GET_FAIL"));
        assertEquals(1, PageListActivity.imageFileList.size() - 1);
    }

    @Test
    public void aVipUserGetsNoAdRequest() throws Exception {
        SpUtils.saveVipTest(true);
        GlobalSetting.isVip = true;

        assertEquals("[]", openTheDocumentFromTheStart().toString());
        assertEquals(1, PageListActivity.imageFileList.size() - 1);
    }
}
