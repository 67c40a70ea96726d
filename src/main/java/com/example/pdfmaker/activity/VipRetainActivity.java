/*
 * Shows a retention paywall, opened from the plan B paywall, that repeats the yearly trial offer
 * with its price taken from cached billing details. It also offers a "use now" path straight to
 * the main tab screen. onBaseCreate sets up the status bar, logs the display and reads the source.
 * initControl wires the buttons, starts the purchase-button animation and fills the price text.
 * initData registers the receiver that reacts to success and restore-failure broadcasts. Both the
 * "use now" button and back open the main tab screen, and onDestroy stops the animation and
 * unregisters the receiver.
 */
package com.example.pdfmaker.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.ProductDetails;
import com.blankj.utilcode.util.ThreadUtils;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.pay.BillingConstants;
import com.example.pdfmaker.pay.BillingSubscribe;
import com.example.pdfmaker.utils.AniBtnUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.ViewUtils;
import com.gyf.immersionbar.ImmersionBar;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.dialog_vip_retain)
public class VipRetainActivity extends BaseFragmentActivity {


    @ViewInject(R.id.moneyTv)
    TextView moneyTv;
    @ViewInject(R.id.useNow)
    TextView useNow;
    @ViewInject(R.id.tv_subscribe)
    TextView tv_subscribe;

    @ViewInject(R.id.arrow)
    ImageView arrow;
    
    /**
     * Passed to the billing buy call; the price lookup below uses the same literal separately.
     */
    String szProductId = "1year_trial";
    /**
     * Source tag from the launch intent, forwarded unchanged to showSubscribeSuccess after a
     * purchase.
     */
    String mszSource = "";
    
    public static void navThis(Context ctx, String szSource) {
        Intent intent = new Intent(ctx, VipRetainActivity.class);
        intent.putExtra("source", szSource);
        ctx.startActivity(intent);
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        // Applies a default Configuration to the shared Resources on each call, the same as on the
        // plan B paywall.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    public void onBaseCreate() {
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).autoStatusBarDarkModeEnable(true, 0.16f).init();
        FirebaseUtils.logEvent("NEWVIP_RETAIN_DISPLAY");
        mszSource = mIntent.getStringExtra("source");
    }

    @Override
    public void initControl() {
        // Skips the offer entirely: opens the main tab screen and finishes.
        useNow.setOnClickListener(view -> {
            FirebaseUtils.logEvent("NEWVIP_RETAIN_USENOW_TAP");
            NewTabMainActivity.navThis(mCtx);
            finish();
        });

        // Ticks at once and then every 1100 ms, posting the purchase-button animation to the main
        // thread; it is disposed in onDestroy.
        sDisposable = Observable.interval(0, 1100, TimeUnit.MILLISECONDS)
                .doOnDispose(() -> {

                }).subscribe(aLong -> {
                    ThreadUtils.getMainHandler().post(() -> AniBtnUtils.animatePurchase(tv_subscribe,arrow));
                });

        tv_subscribe.setOnClickListener(view -> {
            FirebaseUtils.logEvent("NEWVIP_RETAIN_CONTINUE_TAP");
            buy();
        });
        // Replaces the literal "$39.99" inside newer_retain_tip5 with the formatted price of the
        // first P1Y phase of the first offer. "Only $39.99/year" with price "€44.99" becomes "Only
        // €44.99/year". If the string lacks that exact text, replace returns it unchanged. With an
        // empty map, moneyTv keeps its layout text.
        if (BillingConstants.SKUDETAILS_MAP.size() > 0) {
            ProductDetails item = BillingConstants.SKUDETAILS_MAP.get("1year_trial");
            if (item != null && item.getSubscriptionOfferDetails() != null && item.getSubscriptionOfferDetails().size() > 0) {
                ProductDetails.SubscriptionOfferDetails offerDetails = item.getSubscriptionOfferDetails().get(0);
                if (offerDetails.getPricingPhases() != null && offerDetails.getPricingPhases().getPricingPhaseList() != null && offerDetails.getPricingPhases().getPricingPhaseList().size() > 0) {
                    for (ProductDetails.PricingPhase pricingPhase : offerDetails.getPricingPhases().getPricingPhaseList()) {
                        if (TextUtils.equals("P1Y", pricingPhase.getBillingPeriod())) {
                            String replace = getResources().getString(R.string.newer_retain_tip5).replace("$39.99", pricingPhase.getFormattedPrice());
                            moneyTv.setText(replace);
                            break;
                        }
                    }
                }

            }

        }
    }

    private Disposable sDisposable;

    @Override
    public void initData() {
        // The receiver exists only once initData has run; onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SUBSCRIBE_SUCCESS");
        intentFilter.addAction("ACTION_SUBSCRIPT_RESTORE_FAIL_2");
        mCtx.registerReceiver(mBroadcastRecv, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }
    private void buy() {
        // Marks this screen as the purchase origin for the billing object; the plan B paywall uses
        // 2.
        BillingSubscribe.buyFrom = 3;
        PdfApplication.mBillingSubscribe.buy((Activity) mCtx, szProductId , true);
    }
    /**
     * Success sets the VIP flag and shows the success view and toast. Restore failure hides the
     * loading dialog and always shows the error toast, because this screen keeps no flag for a
     * requested restore.
     */
    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_SUBSCRIBE_SUCCESS".equals(action)) {
                GlobalSetting.isVip = true;
                FirebaseUtils.logEvent("NEWVIP_RETAIN_BUYOK");
                ViewUtils.showSubscribeSuccess(mCtx,mszSource);
                Utility.toastMakeSuccess(mCtx,mCtx.getResources().getString(R.string.vip_subscript_success));
            } else if ("ACTION_SUBSCRIPT_RESTORE_FAIL_2".equals(action)) {
                ThreadUtils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingDialog();
                    }
                });
                Utility.toastMakeError(mCtx,mCtx.getResources().getString(R.string.subscribe_tips_restore_fail));
            }
        }
    };


    @Override
    public void onBackPressed() {

        // Back always opens the main tab screen before the default handling finishes this one.
        NewTabMainActivity.navThis(mCtx);
        super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        // Stops the animation interval so no more posts target this screen's views.
        if (sDisposable!=null){
            sDisposable.dispose();
        }
        super.onDestroy();
        unregisterReceiver(mBroadcastRecv);
    }
}
