/*
 * Covers the two ways VipActivity, opened from the settings entry, can end. Without a store,
 * subscribe and restore clicks must show the restore-failure toast and leave the user unpaid, with
 * nothing stored and no activity started. A purchase handed straight to the application's billing
 * manager must make the user VIP, broadcast ACTION_SUBSCRIBE_SUCCESS and show a dialog. Re-running
 * Application.onCreate must then restore VIP from what was stored.
 */
package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.pay.SubscribeJsonUtils;
import com.example.pdfmaker.utils.GlobalSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VipTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private VipActivity openVip() {
        Intent intent = new Intent(app, VipActivity.class).putExtra("source", "setting");
        return Robolectric.buildActivity(VipActivity.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutAStoreBuyingAndRestoringLeaveTheUserUnpaid() {
        VipActivity vip = openVip();
        vip.findViewById(R.id.tv_subscribe).performClick();
        // Idling after each click lets posted callbacks, such as the toast, run before the next
        // step.
        idle();
        vip.findViewById(R.id.doRestore).performClick();
        idle();

        assertEquals(app.getString(R.string.subscribe_tips_restore_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(GlobalSetting.isVip);
        assertFalse(SubscribeJsonUtils.isSubscribeSuccess(app));
        // Null means neither click started any activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aPurchaseFromPlayMakesTheUserVipAndSurvivesARestart() throws Exception {
        openVip();
        // A purchase built from Play Billing JSON and a signature. In that JSON, purchaseState 0
        // is a completed purchase, and this one is already acknowledged.
        Purchase lifetime = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"lifetime\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature");
        // Calls the purchases listener directly with an OK result, as the billing client would
        // after a purchase flow, so no store connection is needed.
        PdfApplication.mBillingSubscribe.getmBillingManager().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(lifetime));
        idle();

        assertTrue(GlobalSetting.isVip);
        // Searches every broadcast the application sent, not only the latest one.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ACTION_SUBSCRIBE_SUCCESS".equals(i.getAction())));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A new start reads the stored subscription back.
        GlobalSetting.isVip = false;
        // isVip was cleared just before, so only this second onCreate can set it to true again.
        app.onCreate();
        // Polls up to 50 times at 100 ms, about 5 s in all, because the stored state may be
        // restored after onCreate returns.
        for (int i = 0; i < 50 && !GlobalSetting.isVip; i++) {
            Thread.sleep(100);
        }
        assertTrue(GlobalSetting.isVip);
    }
}
