/*
 * Runs the subscription paywall. Three plan cards (monthly, yearly with trial, lifetime) each set
 * a product id and a plan code, and the subscribe button passes that id to the shared billing
 * object. When the billing product maps are filled, live prices replace the fixed fallback text.
 * Purchase and restore results come back as broadcasts to mBroadcastRecv. On success it logs
 * analytics, marks the user VIP and shows a success view. On restore failure it hides the loading
 * dialog. When opened from the onboarding source, closing goes to either the retain screen or the
 * main tab screen.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.elvishew.xlog.XLog;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.model.VipSuccessMsg;
import com.example.pdfmaker.pay.BillingConstants;
import com.example.pdfmaker.pay.BillingSubscribe;
import com.example.pdfmaker.utils.ClickUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.RichCountryUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.ViewUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.gyf.immersionbar.ImmersionBar;

import org.greenrobot.eventbus.EventBus;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_subscription)
public class VipActivity extends BaseFragmentActivity
{
    /**
     * When mszSource equals this value, extra NEWVIP events are logged, and closing opens another
     * screen before the paywall finishes.
     */
    static public String VIP_SOURCE_INTRODUCE = "introduce4";

    @ViewInject(R.id.ll_montyly)
    LinearLayout ll_montyly;
    @ViewInject(R.id.ll_yearly)
    LinearLayout ll_yearly;
    @ViewInject(R.id.ll_lifetime)
    LinearLayout ll_lifetime;
    @ViewInject((R.id.tv_subscribe))
    TextView tv_subscribe;
    @ViewInject(R.id.tv_price_monthly)
    TextView tv_price_monthly;
    @ViewInject(R.id.tv_price_yearly)
    TextView tv_price_yearly;
    @ViewInject(R.id.img_close)
    ImageView img_close;
    @ViewInject(R.id.tv_price_monthly_small)
    TextView tv_price_monthly_small;
    @ViewInject(R.id.tv_price_yearly_off)
    TextView tv_price_yearly_off;
    @ViewInject(R.id.tv_price_yearly_small)
    TextView tv_price_yearly_small;
    @ViewInject(R.id.tv_price_yearly_off_small)
    TextView tv_price_yearly_off_small;
    @ViewInject(R.id.tv_subscribe_desc)
    TextView tv_subscribe_desc;
    @ViewInject(R.id.tv_subscribe_desc_0)
    TextView tv_subscribe_desc_0;
    @ViewInject(R.id.img_header)
    ImageView img_header;
    @ViewInject((R.id.topRe))
    RelativeLayout topRe;
    @ViewInject((R.id.doRestore))
    TextView doRestore;
    @ViewInject(R.id.tv_terms_of_use)
    TextView tv_terms_of_use;
    @ViewInject(R.id.tv_privacy_policy)
    TextView tv_privacy_policy;

    /**
     * Product id handed to the billing call. The card listeners keep it in step with type. The
     * default "1year_trial" matches type 2, so tapping subscribe without picking a card buys the
     * yearly trial.
     */
    String szProductId = "1year_trial";
    /**
     * Filled from the launching intent's "source" extra in onBaseCreate. It is sent with analytics
     * events and compared with VIP_SOURCE_INTRODUCE on every exit path.
     */
    String mszSource = "";
    /**
     * True while the terms link is being held; the delayed test-unlock task reads it six seconds
     * after ACTION_DOWN.
     */
    boolean mIsLongDown = false;

    /**
     * Plan code used only to pick the purchase-success event: 1 monthly, 2 yearly trial, 3
     * lifetime.
     */
    private int type = 2;

    /**
     * Set when the user taps restore, so the restore-failure toast appears only for a restore the
     * user asked for. It is cleared again once that toast is shown.
     */
    private boolean hasClickRestore = false;

    @Override
    public void initControl()
    {
        Bundle bundle = new Bundle();
        bundle.putString("source", mszSource);
        FirebaseUtils.logEvent("VIP_DISPLAY", bundle);
        if (VIP_SOURCE_INTRODUCE.equals(mszSource))
        {
            FirebaseUtils.logEvent("NEWVIP_DISPLAY");
        }
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(true)
                .autoStatusBarDarkModeEnable(true, 0.16f)
                .init();
        // The null checks let a layout without these links skip the underline styling. The flags
        // set both underline and anti-aliasing on the link text.
        if (tv_terms_of_use != null)
        {
            tv_terms_of_use.getPaint()
                    .setAntiAlias(true);
            tv_terms_of_use.getPaint()
                    .setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        }
        if (tv_privacy_policy != null)
        {
            tv_privacy_policy.getPaint()
                    .setAntiAlias(true);
            tv_privacy_policy.getPaint()
                    .setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        }
        // Close button: logs the exit event and, for the onboarding source only, starts a
        // follow-up screen before finishing.
        img_close.setOnClickListener((v) -> {
            FirebaseUtils.logEvent("VIP_EXIT_TAP");
            //会员引导页的退出逻辑
            if (VIP_SOURCE_INTRODUCE.equals(mszSource))
            {
                // With the retain switch on, users in rich countries get VipRetainActivity and the
                // rest go to the main tabs. With it off, everyone goes to the main tabs.
                if (GlobalSetting.openNewerRetain)
                {
                    if (RichCountryUtils.getInstance()
                            .isRichCountry())
                    {
                        //富裕国家
                        VipRetainActivity.navThis(mCtx, mszSource);
                    }
                    else
                    {
                        //贫穷国家
                        NewTabMainActivity.navThis(mCtx);
                    }
                }
                else
                {
                    NewTabMainActivity.navThis(mCtx);
                }
            }
            // Runs in every case, so the paywall leaves the back stack after any screen started
            // above.
            finish();
        });

        doRestore.setOnClickListener(v -> {
            // The fast-click guard stops a double tap from sending two restore checks and stacking
            // loading dialogs.
            if (ClickUtils.isFastClick())
            {
                return;
            }
            showLoadingDialog(R.string.loading, true);
            hasClickRestore = true;
            // The result arrives later as a broadcast. The failure action hides the dialog in
            // mBroadcastRecv; a success goes through the normal purchase-success path.
            PdfApplication.mBillingSubscribe.checkSubscribeState();
        });

        ll_montyly.setOnClickListener(v -> {
            type = 1;
            FirebaseUtils.logEvent("VIP_MONTH_TAP");
            // Clearing all three cards first leaves only the tapped card with the pressed
            // background.
            resetChecked();
            ll_montyly.setBackground(getDrawable(R.drawable.shape_subscribe_pressed));
            szProductId = "1month";
            tv_subscribe.setText(R.string.continue_0);
            tv_subscribe_desc.setText(R.string.subscribe_tips_desc_0);
            tv_subscribe_desc_0.setText("");
        });
        ll_yearly.setOnClickListener(v -> {
            type = 2;
            FirebaseUtils.logEvent("VIP_YEARTRIAL_TAP");
            resetChecked();
            ll_yearly.setBackground(getDrawable(R.drawable.shape_subscribe_pressed));
            szProductId = "1year_trial";
            tv_subscribe.setText(R.string.three_day_free_trial);
            tv_subscribe_desc.setVisibility(View.VISIBLE);
            tv_subscribe_desc.setText(R.string.subscribe_tips_desc);
            // The yearly description starts as the resource text. If the loaded "1year_trial"
            // details have a P1Y phase in their first offer, the literal "$39.99" in that text is
            // swapped for the store's formatted price. Only the first matching phase is used. If
            // the details or phases are missing, the unchanged resource text stays.
            ProductDetails productDetails = BillingConstants.SKUDETAILS_MAP.get("1year_trial");
            if (productDetails != null)
            {
                if (productDetails.getSubscriptionOfferDetails() != null && productDetails.getSubscriptionOfferDetails()
                        .size() > 0)
                {
                    ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails()
                            .get(0);
                    if (subscriptionOfferDetails.getPricingPhases() != null)
                    {
                        if (subscriptionOfferDetails.getPricingPhases()
                                .getPricingPhaseList() != null && subscriptionOfferDetails.getPricingPhases()
                                .getPricingPhaseList()
                                .size() > 0)
                        {
                            for (ProductDetails.PricingPhase item : subscriptionOfferDetails.getPricingPhases()
                                    .getPricingPhaseList())
                            {
                                if (TextUtils.equals("P1Y", item.getBillingPeriod()))
                                {
                                    String desc = getResources().getString(R.string.subscribe_tips_desc);
                                    desc = desc.replace("$39.99", item.getFormattedPrice());
                                    tv_subscribe_desc.setText(desc);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            tv_subscribe_desc_0.setText(R.string.subscribe_tips_desc_0);
        });
        ll_lifetime.setOnClickListener(v -> {
            type = 3;
            FirebaseUtils.logEvent("VIP_LIFETIME_TAP");
            resetChecked();
            ll_lifetime.setBackground(getDrawable(R.drawable.shape_subscribe_pressed));
            szProductId = "lifetime";
            tv_subscribe.setText(R.string.continue_0);
            tv_subscribe_desc.setText(R.string.subscribe_tips_desc_0);
            tv_subscribe_desc_0.setText("");
        });

        tv_subscribe.setOnClickListener(v -> {
            // Maps the product id to an analytics price label and a subscription flag. Lifetime is
            // a one-time purchase, so it alone passes false. An id matching no branch keeps an
            // empty label and true.
            String subscriptionType = "";
            boolean isSubscription = true;
            if ("1month".equals(szProductId))
            {
                FirebaseUtils.logEvent("VIP_BUY_TAP_MONTH");
                isSubscription = true;
                subscriptionType = "month_9.99";
            }
            else if ("1year_trial".equals(szProductId))
            {
                FirebaseUtils.logEvent("VIP_BUY_TAP_YEAR");
                isSubscription = true;
                subscriptionType = "yearwtrial_39.99";
            }
            else if ("1year".equals(szProductId))
            {
                isSubscription = true;
                subscriptionType = "year_49.99";
            }
            else if ("lifetime".equals(szProductId))
            {
                isSubscription = false;
                subscriptionType = "lifetime";
                FirebaseUtils.logEvent("VIP_BUY_TAP_LIFETIME");
            }
            Bundle PlanPrice = new Bundle();
            PlanPrice.putString("PlanPrice", subscriptionType);
            FirebaseUtils.logEvent("VIP_BUY_TAP", PlanPrice);
            if (VIP_SOURCE_INTRODUCE.equals(mszSource))
            {
                FirebaseUtils.logEvent("NEWVIP_CONTINUE_TAP");
            }
            // buy uses the szProductId chosen by the last card tap, not the label built above.
            buy(isSubscription);
        });
        tv_terms_of_use.setOnClickListener((v) -> {
            WebActivity.navThis(mCtx, 1);
        });
        tv_privacy_policy.setOnClickListener((v) -> {
            WebActivity.navThis(mCtx, 2);
        });
        // 长按使用条款6秒，解锁测试VIP
        tv_terms_of_use.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                mIsLongDown = true;
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // 按下开始计时
                    mIsLongDown = true;
                    // A six-second timer starts on each ACTION_DOWN, and ACTION_UP clears the
                    // flag. If the flag is still true when the timer runs, the test VIP flag is
                    // saved. The same success broadcast and EventBus message as a real purchase
                    // are then sent, so mBroadcastRecv and other subscribers react as if the user
                    // had paid.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mIsLongDown)
                            {
                                // 6 秒后设置为VIP
                                SpUtils.saveVipTest(true);
                                Utility.toastMakeSuccess(mCtx, "测试VIP解锁");

                                Intent subscribeSuccess = new Intent();
                                subscribeSuccess.setAction("ACTION_SUBSCRIBE_SUCCESS");
                                mCtx.sendBroadcast(subscribeSuccess);
                                EventBus.getDefault()
                                        .post(new VipSuccessMsg());
                            }
                        }
                    }, 6000);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // 抬起停止计时
                    mIsLongDown = false;
                }
                // Returning false does not consume the event, so a short tap still reaches the
                // click listener and opens the terms page.
                return false;
            }
        });

        // The receiver handles purchase success and restore failure. From API 33 a registration
        // must state whether it is exported, so the not-exported flag is passed there and the
        // older two-argument call is used below. It is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_SUBSCRIBE_SUCCESS");
        filter.addAction("ACTION_SUBSCRIPT_RESTORE_FAIL_2");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            mCtx.registerReceiver(mBroadcastRecv, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            mCtx.registerReceiver(mBroadcastRecv, filter);
        }

        int screenWidth = ScreenUtils.getAppScreenWidth();
        // Keeps the header image at a 72:50 width-to-height ratio. For example, a 1080 px wide
        // screen gives 1080 * 50 / 72 = 750 px.
        int height = screenWidth * 50 / 72;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) img_header.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = height;
        img_header.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) topRe.getLayoutParams();
        // Pushes the top bar below the transparent status bar, plus 8 dp of spacing.
        layoutParams1.topMargin = ImmersionBar.getStatusBarHeight(mCtx) + SizeUtils.dp2px(8);
        topRe.setLayoutParams(layoutParams1);


        // Posting to the decor view runs captureAU after the current main-thread work, once the
        // views set up above are in place. The key differs for the onboarding source.
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (VIP_SOURCE_INTRODUCE.equals(mszSource))
                {
                    captureAU("KEY_SUBSCRIBE_GUIDER_PAGE");
                }
                else
                {
                    captureAU("KEY_SUBSCRIBE_DEFAULT_PAGE");
                }
            }
        });
    }

    private void resetChecked()
    {
        ll_montyly.setBackground(getDrawable(R.drawable.shape_subscribe_normal));
        ll_yearly.setBackground(getDrawable(R.drawable.shape_subscribe_normal));
        ll_lifetime.setBackground(getDrawable(R.drawable.shape_subscribe_normal));
    }

    private void buy(boolean isSubscription)
    {
        // Set on the shared billing class just before each purchase from this screen.
        BillingSubscribe.buyFrom = 1;
        // The cast needs mCtx to be an Activity, since the billing flow is started from it.
        PdfApplication.mBillingSubscribe.buy((Activity) mCtx, szProductId, isSubscription);
    }

    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Success path, reached from a real purchase, a restore or the test unlock. It logs
            // the buy event with source, sets the global VIP flag, then logs one plan event based
            // on type.
            if ("ACTION_SUBSCRIBE_SUCCESS".equals(intent.getAction()))
            {
                Bundle bundle = new Bundle();
                bundle.putString("source", mszSource);
                FirebaseUtils.logEvent("VIP_BUYOK", bundle);
                // Only the in-memory flag is set here.
                GlobalSetting.isVip = true;
                if (VIP_SOURCE_INTRODUCE.equals(mszSource))
                {
                    FirebaseUtils.logEvent("NEWVIP_BUYOK");
                }
                if (type == 1)
                {
                    FirebaseUtils.logEvent("VIP_BUYOK_MONTH");
                }
                else if (type == 2)
                {
                    FirebaseUtils.logEvent("VIP_BUYOK_YEAR");
                }
                else if (type == 3)
                {
                    FirebaseUtils.logEvent("VIP_BUYOK_LIFETIME");
                }
                // Shows the success view for this source, then a success toast.
                ViewUtils.showSubscribeSuccess(mCtx, mszSource);
                Utility.toastMakeSuccess(mCtx, mCtx.getResources()
                        .getString(R.string.vip_subscript_success));
            }
            else if ("ACTION_SUBSCRIPT_RESTORE_FAIL_2".equals(intent.getAction()))
            {
                // Posted to the main handler so the dialog is hidden on the UI thread.
                ThreadUtils.getMainHandler()
                        .post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                hideLoadingDialog();
                            }
                        });
                // A failure from a check the user did not start here only hides the dialog, with
                // no error toast.
                if (hasClickRestore)
                {
                    Utility.toastMakeError(mCtx, mCtx.getResources()
                            .getString(R.string.subscribe_tips_restore_fail));
                    hasClickRestore = false;
                }
            }
        }
    };

    /**
     * Writes fixed fallback prices first, then overwrites them from billing details that are
     * present. A missing product or phase leaves that fallback visible.
     */
    private void setPrice()
    {
        tv_price_monthly_small.setText(String.format("$9.99/%s", getResources().getString(R.string.month)));
        tv_price_yearly_off_small.setText(String.format("$3.33/%s", getResources().getString(R.string.month)));
        tv_price_yearly_small.setText("$199");
        // Subscriptions are read from SKUDETAILS_MAP; the lifetime one-time product is read from
        // SKUDETAILS_PRODUCT_MAP below.
        if (BillingConstants.SKUDETAILS_MAP.size() > 0)
        {
            ProductDetails productDetails = BillingConstants.SKUDETAILS_MAP.get("1month");
            if (productDetails != null)
            {
                if (productDetails.getSubscriptionOfferDetails() != null && productDetails.getSubscriptionOfferDetails()
                        .size() > 0)
                {
                    ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails()
                            .get(0);
                    if (subscriptionOfferDetails.getPricingPhases() != null)
                    {
                        if (subscriptionOfferDetails.getPricingPhases()
                                .getPricingPhaseList() != null && subscriptionOfferDetails.getPricingPhases()
                                .getPricingPhaseList()
                                .size() > 0)
                        {
                            for (ProductDetails.PricingPhase item : subscriptionOfferDetails.getPricingPhases()
                                    .getPricingPhaseList())
                            {
                                // The first phase billed monthly gives both the large and the
                                // per-month monthly price.
                                if (TextUtils.equals("P1M", item.getBillingPeriod()))
                                {
                                    tv_price_monthly.setText(item.getFormattedPrice());
                                    tv_price_monthly_small.setText(String.format("%s/%s", item.getFormattedPrice(), getResources().getString(R.string.month)));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            productDetails = BillingConstants.SKUDETAILS_MAP.get("1year_trial");
            if (productDetails != null)
            {
                if (productDetails.getSubscriptionOfferDetails() != null && productDetails.getSubscriptionOfferDetails()
                        .size() > 0)
                {
                    ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails()
                            .get(0);
                    if (subscriptionOfferDetails.getPricingPhases() != null)
                    {
                        if (subscriptionOfferDetails.getPricingPhases()
                                .getPricingPhaseList() != null && subscriptionOfferDetails.getPricingPhases()
                                .getPricingPhaseList()
                                .size() > 0)
                        {
                            for (ProductDetails.PricingPhase item : subscriptionOfferDetails.getPricingPhases()
                                    .getPricingPhaseList())
                            {
                                if (TextUtils.equals("P1Y", item.getBillingPeriod()))
                                {
                                    String s = item.getFormattedPrice();
                                    tv_price_yearly_off.setText(s);
                                    // 根据1年的总价计算1个月的价格
                                    Float price = item.getPriceAmountMicros() / 1000000.0f;
                                    String sz_price = String.format("%.02f", price);
                                    // String.format uses the default locale, which can print a
                                    // comma decimal. It is turned into a dot before being stripped
                                    // from the formatted price.
                                    sz_price = sz_price.replace(",", ".");
                                    // Whatever is left after removing the number is taken as the
                                    // currency symbol, prefix or suffix, and placed before the
                                    // monthly amount.
                                    String symbol = item.getFormattedPrice()
                                            .replace(sz_price, "");
                                    tv_price_yearly_off_small.setText(
                                            String.format(
                                                    "%s%.2f/%s",
                                                    symbol,
                                                    (price) / 12.0f,
                                                    getResources().getString(R.string.month)
                                            )
                                    );
                                    // Removes the literal "$39.99" from the resource text and puts
                                    // the store price in front. This overwrites the description
                                    // set by the yearly card before any card is tapped.
                                    String desc = getResources().getString(R.string.subscribe_tips_desc);
                                    desc = desc.replace("$39.99", "");
                                    tv_subscribe_desc.setText(String.format("%s%s", item.getFormattedPrice(), desc));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (BillingConstants.SKUDETAILS_PRODUCT_MAP.size() > 0)
        {
            // The lifetime one-time price fills tv_price_yearly and tv_price_yearly_small,
            // replacing the "$199" fallback, but only when a non-empty formatted price exists.
            ProductDetails productDetails = BillingConstants.SKUDETAILS_PRODUCT_MAP.get("lifetime");
            XLog.e("pay lifetime:" + productDetails);
            if (productDetails != null)
            {
                if (productDetails.getOneTimePurchaseOfferDetails() != null && !StringUtil.isEmpty(productDetails.getOneTimePurchaseOfferDetails()
                        .getFormattedPrice()))
                {
                    tv_price_yearly.setText(productDetails.getOneTimePurchaseOfferDetails()
                            .getFormattedPrice());
                    tv_price_yearly_small.setText(productDetails.getOneTimePurchaseOfferDetails()
                            .getFormattedPrice());
                }
            }
        }
    }

    @Override
    public void initData()
    {
        // Fills prices from whatever billing details are loaded now; nothing here refreshes them
        // if details arrive later.
        setPrice();
        changeUserProperty();
    }

    @Override
    public void onBackClick(View v)
    {
        super.onBackClick(v);
        // Logs the same exit event as the close button, after the base handling.
        FirebaseUtils.logEvent("VIP_EXIT_TAP");
    }

    private void changeUserProperty()
    {
        // The count returned here becomes the Page_VIP_View user property, sent as a string.
        int logNum = SpUtils.setPageVipTimesAdded();
        FirebaseAnalytics.getInstance(this)
                .setUserProperty("Page_VIP_View", logNum + "");
        XLog.e("UserProperty Page_VIP_View: " + logNum);
    }

    @Override
    public Resources getResources()
    {
        // On every call the configuration is reset to defaults and applied with the current
        // display metrics. Resources then resolve with a font scale of 1 whatever the system
        // setting is. Every string lookup in this class pays this cost.
        Resources resources = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    public void onBackPressed()
    {
        //会员引导页的退出逻辑
        if (VIP_SOURCE_INTRODUCE.equals(mszSource))
        {
            // Same routing as the close button. Afterwards super.onBackPressed closes the paywall
            // as finish does there.
            if (GlobalSetting.openNewerRetain)
            {
                if (RichCountryUtils.getInstance()
                        .isRichCountry())
                {
                    //富裕国家
                    VipRetainActivity.navThis(mCtx, mszSource);
                }
                else
                {
                    //贫穷国家
                    NewTabMainActivity.navThis(mCtx);
                }
            }
            else
            {
                NewTabMainActivity.navThis(mCtx);
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onBaseCreate()
    {
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(true)
                .autoStatusBarDarkModeEnable(true, 0.16f)
                .init();
        // Yields null when the extra is missing. The comparisons call equals on the constant, so
        // null only means the non-onboarding paths.
        mszSource = mIntent.getStringExtra("source");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops broadcasts reaching a destroyed activity. mBroadcastRecv holds references to its
        // views and context.
        unregisterReceiver(mBroadcastRecv);
    }

    /**
     * Starts the paywall with the given source, which onBaseCreate reads back from the "source"
     * extra.
     */
    public static void navThis(Context ctx, String source)
    {
        Intent intent = new Intent(ctx, VipActivity.class);
        intent.putExtra("source", source);
        ctx.startActivity(intent);
    }
}
