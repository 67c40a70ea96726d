/*
 * Shows the subscription paywall for the yearly trial product: it fills the price line from cached
 * billing product details and starts a purchase or a restore through the shared application
 * billing object. onBaseCreate reads the "source" extra, and initControl and the click handlers
 * compare it against VIP_SOURCE_INTRODUCE. initControl wires the buttons, registers mBroadcastRecv
 * for the subscribe-success and restore-failure broadcasts, and starts a repeating animation on
 * the purchase button. initData sets the price text and records a view count. Billing results
 * reach this screen only through the receiver, and onDestroy stops the animation timer and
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
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.ProductDetails;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.elvishew.xlog.XLog;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.model.VipSuccessMsg;
import com.example.pdfmaker.pay.BillingConstants;
import com.example.pdfmaker.pay.BillingSubscribe;
import com.example.pdfmaker.utils.AniBtnUtils;
import com.example.pdfmaker.utils.ClickUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.RichCountryUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.ViewUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.gyf.immersionbar.ImmersionBar;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_subscription_plan_b)
public class VipForPlanBActivity extends BaseFragmentActivity {

    /**
     * Source tag compared against mszSource; only this value makes the screen log the NEWVIP_*
     * events and route to the retain or main tab screen on close or back.
     */
    public static String VIP_SOURCE_INTRODUCE = "introduce4";
    @ViewInject(R.id.img_header)
    ImageView img_header;
    @ViewInject(R.id.tv_subscribe_desc)
    TextView tv_subscribe_desc;
    @ViewInject(R.id.tv_subscribe)
    TextView tv_subscribe;

    /**
     * Product id handed to the billing buy call; setPrice looks up the literal "1year_trial" on
     * its own, so both must change together.
     */
    String szProductId = "1year_trial";

    @ViewInject(R.id.img_close)
    ImageView img_close;

    @ViewInject(R.id.doRestore)
    TextView doRestore;
    @ViewInject(R.id.arrow)
    ImageView arrow;

    @ViewInject(R.id.tv_terms_of_use)
    TextView tv_terms_of_use;
    @ViewInject(R.id.tv_privacy_policy)
    TextView tv_privacy_policy;

    /**
     * Source tag copied from the launch intent in onBaseCreate; it stays null if the extra is
     * absent, which the VIP_SOURCE_INTRODUCE.equals(...) comparisons tolerate.
     */
    String mszSource = "";
    /**
     * Set on touch down and cleared on touch up; the delayed runnable reads it to decide whether
     * the press on the terms link lasted the whole delay.
     */
    boolean mIsLongDown = false;



    /**
     * Puts the source tag under the "source" extra, which onBaseCreate reads back into mszSource.
     */
    public static void navThis(Context ctx, String szSource) {
        Intent intent = new Intent(ctx, VipForPlanBActivity.class);
        intent.putExtra("source", szSource);
        ctx.startActivity(intent);
    }

    @ViewInject(R.id.topRe)
    RelativeLayout topRe;

    @Override
    protected void onDestroy() {
        // Disposing ends the interval that keeps posting purchase-button animations, so no more
        // ticks reach the views after the activity is gone.
        if (sDisposable != null){
            sDisposable.dispose();
        }
        FirebaseUtils.logEvent("NEWVIP_EXIT_TAP");
        super.onDestroy();
        // Unregisters the receiver that initControl registered for the success and restore-failure
        // actions.
        unregisterReceiver(mBroadcastRecv);
    }

    @Override
    public Resources getResources() {
        // On every call, a default Configuration is applied to the shared Resources before they
        // are returned, so lookups use that configuration rather than the device's current one.
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    public void onBaseCreate() {
        mszSource = mIntent.getStringExtra("source");
    }


    /**
     * Publishes the count returned by SpUtils.setPageVipTimesAdded as the string user property
     * Page_VIP_View; a returned 3 becomes "3".
     */
    private void changeUserProperty(){
        int num  = SpUtils.setPageVipTimesAdded();
        FirebaseAnalytics.getInstance(this).setUserProperty("Page_VIP_View", "" + num);
        XLog.e("UserProperty Page_VIP_View: " + num);
    }

    /**
     * Set only by the Restore click, so a restore-failure broadcast shows its error toast only
     * when the user asked for a restore on this screen; the receiver clears it after showing the
     * toast.
     */
    private boolean hasClickRestore = false;
    @Override
    public void initControl() {

        if ((VIP_SOURCE_INTRODUCE).equals(mszSource)) {
            FirebaseUtils.logEvent("NEWVIP_DISPLAY");
        }

        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).autoStatusBarDarkModeEnable(true, 0.16f).init();

        tv_terms_of_use.getPaint().setAntiAlias(true);
        tv_terms_of_use.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        tv_privacy_policy.getPaint().setAntiAlias(true);
        tv_privacy_policy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        // Close always finishes this screen; for the introduce source it first opens the retain
        // screen when openNewerRetain is on and the country check passes, and the main tab screen
        // otherwise. onBackPressed uses the same routing.
        img_close.setOnClickListener(view -> {
            FirebaseUtils.logEvent("VIP_EXIT_TAP");
            if ((VIP_SOURCE_INTRODUCE).equals(mszSource)) {
                if (GlobalSetting.openNewerRetain) {
                    if (RichCountryUtils.getInstance().isRichCountry()) {
                        VipRetainActivity.navThis(mCtx, mszSource);
                    } else {
                        NewTabMainActivity.navThis(mCtx);
                    }
                } else {
                    NewTabMainActivity.navThis(mCtx);
                }
            }
            finish();
        });

        doRestore.setOnClickListener(view -> {
            // Rapid repeat taps are ignored. In this class the loading dialog is hidden only when
            // the restore-failure broadcast arrives.
            if (ClickUtils.isFastClick()){
                return;
            }
            showLoadingDialog(R.string.loading, true);
            hasClickRestore = true;
            PdfApplication.mBillingSubscribe.checkSubscribeState();
        });
        tv_subscribe.setOnClickListener(view -> {
            if ((VIP_SOURCE_INTRODUCE).equals(mszSource)) {
                FirebaseUtils.logEvent("NEWVIP_CONTINUE_TAP");
            }
            buy();
        });

        tv_terms_of_use.setOnClickListener(view -> WebActivity.navThis(mCtx,1));
        tv_privacy_policy.setOnClickListener(view -> WebActivity.navThis(mCtx,2));

        // Holding "terms of use" for 6 seconds unlocks a test VIP
        tv_terms_of_use.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mIsLongDown = true;
                // Action 0 is ACTION_DOWN. A 6000 ms timer is posted, and if no ACTION_UP (1) has
                // cleared mIsLongDown by then, the test VIP flag is saved and the same broadcast
                // and event as a real purchase are sent, so mBroadcastRecv shows the success UI.
                if (motionEvent.getAction() == 0) {
                    mIsLongDown = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsLongDown) {
                                SpUtils.saveVipTest(true);
                                Utility.toastMakeSuccess(mCtx,"测试VIP解锁");
                                Intent intentBroadCast = new Intent();
                                intentBroadCast.setAction("ACTION_SUBSCRIBE_SUCCESS");
                                mCtx.sendBroadcast(intentBroadCast);
                                EventBus.getDefault().post(new VipSuccessMsg());
                            }
                        }
                    }, 6000L);
                } else if (motionEvent.getAction() == 1) {
                    mIsLongDown = false;
                }
                // Returning false leaves the event unconsumed, so the click listener still fires
                // and a short press opens the terms page.
                return false;
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SUBSCRIBE_SUCCESS");
        intentFilter.addAction("ACTION_SUBSCRIPT_RESTORE_FAIL_2");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app, which
        // includes the test unlock above.
        mCtx.registerReceiver(mBroadcastRecv, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        // Header keeps a 720x600 aspect ratio at full screen width
        int screenWidth = ScreenUtils.getAppScreenWidth();
        // Integer math keeps the 720:600 ratio; a 1080 px wide screen gives 1080 * 600 / 720 = 900
        // px of header height.
        int heightHeader = screenWidth * 600 / 720;
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) img_header.getLayoutParams();
        rlp.width = screenWidth;
        rlp.height = heightHeader;
        img_header.setLayoutParams(rlp);
        RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams) topRe.getLayoutParams();
        // Pushes the top bar below the transparent status bar with an 8 dp gap, because the
        // content is drawn under the status bar.
        rlp1.topMargin = ImmersionBar.getStatusBarHeight(mCtx) + SizeUtils.dp2px(8);
        topRe.setLayoutParams(rlp1);

        // Emits immediately and then every 1100 ms, off the main thread by RxJava's default for
        // interval. Each tick posts the button animation to the main handler because views must be
        // touched there.
        sDisposable = Observable.interval(0, 1100, TimeUnit.MILLISECONDS)
                .doOnDispose(() -> {

                }).subscribe(aLong -> {
                    ThreadUtils.getMainHandler().post(() -> AniBtnUtils.animatePurchase(tv_subscribe,arrow));
                });

        // Posting to the decor view defers captureAU until the view's message queue runs it, which
        // is after initControl has returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                captureAU("KEY_SUBSCRIBE_GUIDER_PAGE");
            }
        });
    }
    private Disposable sDisposable;

    @Override
    public void initData() {
        // Sets the price text first, then records the page view.
        setPrice();
        changeUserProperty();
    }

    private void buy() {
        // Marks this screen as the purchase origin for the billing object; the retain screen uses
        // 3.
        BillingSubscribe.buyFrom = 2;
        PdfApplication.mBillingSubscribe.buy((Activity) mCtx, szProductId, true);
    }

    /**
     * Takes the first subscription offer of the cached "1year_trial" details and shows the
     * formatted price of the first pricing phase billed P1Y. For phases P1W free, then P1Y, the
     * yearly price is used. An empty map shows the "$39.99" fallback. A non-empty map with no
     * matching product, offer or P1Y phase leaves the text untouched.
     */
    private void setPrice() {
        if (BillingConstants.SKUDETAILS_MAP.size() > 0) {
            ProductDetails item = BillingConstants.SKUDETAILS_MAP.get("1year_trial");
            if (item != null && item.getSubscriptionOfferDetails() != null && item.getSubscriptionOfferDetails().size() > 0) {
                ProductDetails.SubscriptionOfferDetails offerDetails = item.getSubscriptionOfferDetails().get(0);
                if (offerDetails.getPricingPhases() != null && offerDetails.getPricingPhases().getPricingPhaseList() != null && offerDetails.getPricingPhases().getPricingPhaseList().size() > 0) {
                    for (ProductDetails.PricingPhase pricingPhase : offerDetails.getPricingPhases().getPricingPhaseList()) {
                        if (TextUtils.equals("P1Y", pricingPhase.getBillingPeriod())) {
                            tv_subscribe_desc.setText(getString(R.string.subscribe_tips_desc_ab,pricingPhase.getFormattedPrice()));
                            break;
                        }
                    }
                }

            }
        } else {
            tv_subscribe_desc.setText(getString(R.string.subscribe_tips_desc_ab,"$39.99"));
        }
    }

    /**
     * Success comes from a real purchase, a restore or the test unlock. It sets the global VIP
     * flag, logs a purchase event only for the introduce source, and shows the success view and
     * toast. Restore failure hides the loading dialog and shows an error toast only when
     * hasClickRestore is set.
     */
    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_SUBSCRIBE_SUCCESS".equals(action)) {
                GlobalSetting.isVip = true;
                if ((VIP_SOURCE_INTRODUCE).equals(mszSource)) {
                    FirebaseUtils.logEvent("NEWVIP_BUYOK");
                }
                ViewUtils.showSubscribeSuccess(mCtx,mszSource);
                Utility.toastMakeSuccess(mCtx,mCtx.getResources().getString(R.string.vip_subscript_success));
            } else if ("ACTION_SUBSCRIPT_RESTORE_FAIL_2".equals(action)) {
                // The dialog is hidden through a post to the main handler rather than by a direct
                // call.
                ThreadUtils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingDialog();
                    }
                });
                if (hasClickRestore){
                    hasClickRestore = false;
                    Utility.toastMakeError(mCtx,mCtx.getResources().getString(R.string.subscribe_tips_restore_fail));
                }
            }
        }
    };

    @Override
    public void onBackClick(View view) {
        // The base class handles the back click first, and the exit event is logged afterwards.
        super.onBackClick(view);
        FirebaseUtils.logEvent("VIP_EXIT_TAP");
    }

    @Override
    public void onBackPressed() {
        // Mirrors the close-button routing before the default back handling finishes the screen.
        if ((VIP_SOURCE_INTRODUCE).equals(mszSource)) {
            if (GlobalSetting.openNewerRetain) {
                if (RichCountryUtils.getInstance().isRichCountry()) {
                    VipRetainActivity.navThis(mCtx, mszSource);
                } else {
                    NewTabMainActivity.navThis(mCtx);
                }
            } else {
                NewTabMainActivity.navThis(mCtx);
            }
        }
        super.onBackPressed();
    }
}
