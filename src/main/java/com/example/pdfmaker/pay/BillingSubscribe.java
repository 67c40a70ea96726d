/*
 * Drives in-app purchases and subscriptions through one shared instance and its BillingManager,
 * then turns purchase results into VIP state, broadcasts and analytics events. initBillingManager
 * has to run before the other methods can reach billing. When setup finishes it fills the two
 * product-detail caches in BillingConstants and, if asked, checks owned purchases. buy() either
 * uses a cached ProductDetails or fetches it first, then startToSubscribe launches the purchase
 * flow. Results come back through onPurchasesUpdated, which shares gotData, buyFrom and the
 * handler's pending 10-second timer with buy() and startToSubscribe so that each stage can be
 * timed.
 */
package com.example.pdfmaker.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.elvishew.xlog.XLog;
import com.example.pdfmaker.activity.tools.VipRefreshHelper;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.model.VipSuccessMsg;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BillingSubscribe {
    /**
     * Replaced on every sharedInstance call; used to build the BillingManager, send broadcasts and
     * save subscription info.
     */
    private Context mCtx;
    public BillingManager mBillingManager;
    /**
     * Created lazily by the first sharedInstance call and reused for the rest of the process.
     */
    static BillingSubscribe billingSubscribe;
    /**
     * Shown while buy() waits for product details; within this class it is closed only when the
     * details query returns nothing.
     */
    private ProgressDlg mProgDlg;
    /**
     * Single handler for all 10-second checks; each new stage clears every pending callback, so
     * only the latest timer can fire.
     */
    private Handler handler = new Handler();
    /**
     * Set at the start of each buy(); startToSubscribe measures its delays from here.
     */
    private long startBuyTime = 0;//开始购买的时间

    private void setContext(Context ctx) {
        mCtx = ctx;
    }

    //1，2，3分别代表默认购买入口；切换版位；挽留弹窗
    public static int buyFrom = 1;

    /**
     * Each call overwrites the stored context, but a BillingManager already built keeps the
     * context it was created with.
     */
    public static BillingSubscribe sharedInstance(Context ctx) {
        if (null == billingSubscribe) {
            billingSubscribe = new BillingSubscribe();
        }
        billingSubscribe.setContext(ctx);

        return billingSubscribe;
    }

    /**
     * Four cases: a subscription with an empty SKUDETAILS_MAP fetches SUBS details for skuId
     * first; a subscription with a filled cache buys the cached entry; an in-app buy with an empty
     * SKUDETAILS_PRODUCT_MAP fetches "lifetime" details first; otherwise the cached in-app entry
     * is used. A filled cache that lacks skuId hands null to startToSubscribe.
     */
    public void buy(Activity activity, String skuId, boolean isSub) {
        // Paired with stopRun in onPurchasesUpdated once VIP is granted.
        VipRefreshHelper.getInstance().startRun();

        startBuyTime = System.currentTimeMillis();

        if (BillingConstants.SKUDETAILS_MAP.size() == 0 && isSub) {
            XLog.e("pay 没有缓存的订阅商品列表，执行获取");
            mProgDlg = new ProgressDlg(activity);
            mProgDlg.showDialog(15000);

            // Resetting the flag and cancelling earlier timers stops a check left from a previous
            // attempt from logging against this one.
            gotData = false;
            handler.removeCallbacksAndMessages(null);
            billingSubscribe.getmBillingManager().querySkuDetailsAsync(BillingClient.ProductType.SUBS, skuId, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                    // Every returned product is cached, but the purchase starts only for the id
                    // equal to skuId and only while the activity is still alive.
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        for (ProductDetails skuDetails : skuDetailsList) {
                            BillingConstants.SKUDETAILS_MAP.put(skuDetails.getProductId(), skuDetails);
                            if (skuDetails.getProductId().equals(skuId)) {
                                if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                                    gotData = true;
                                    startToSubscribe(activity, skuDetails);
                                }
                            }
                        }
                    } else {
                        // A null or empty list logs the response code and closes the dialog.
                        XLog.e("pay 得到订阅商品列表为空，错误：" + billingResult.getResponseCode());
                        mProgDlg.closeProgressDlg();
                    }
                }
            });

            // Fires only if startToSubscribe has not run within 10 s, because startToSubscribe
            // clears all handler callbacks; it then logs the slow-product-list event.
            handler.postDelayed(() -> {
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }

                if (!gotData) {
                    FirebaseUtils.logEvent("VIP_GETPRODUCTLIST_10MORE");
                }
            }, 10000);
        } else if (isSub) {
            XLog.e("pay 已缓存订阅商品列表，发起订阅");
            // Cached path: the lookup happens now, so the timing in startToSubscribe is close to
            // zero.
            startToSubscribe(activity, BillingConstants.SKUDETAILS_MAP.get(skuId));
        } else if (BillingConstants.SKUDETAILS_PRODUCT_MAP.size() == 0) {
            XLog.e("pay 没有缓存的可购买商品列表，执行获取");

            mProgDlg = new ProgressDlg(activity);
            mProgDlg.showDialog();

            gotData = false;
            handler.removeCallbacksAndMessages(null);
            List<String> skuList = new ArrayList<String>();
            skuList.add("lifetime");
            // The in-app query always asks for "lifetime" whatever skuId is, so a purchase starts
            // only when skuId is "lifetime".
            billingSubscribe.getmBillingManager().querySkuDetailsAsync(BillingClient.ProductType.INAPP, "lifetime", new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        for (ProductDetails skuDetails : skuDetailsList) {
                            BillingConstants.SKUDETAILS_PRODUCT_MAP.put(skuDetails.getProductId(), skuDetails);
                            if (skuDetails.getProductId().equals(skuId)) {
                                if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                                    gotData = true;
                                    startToSubscribe(activity, skuDetails);
                                }
                            }
                        }
                    } else {
                        XLog.e("pay 得到可购买商品列表为空，错误：" + billingResult.getResponseCode());
                        mProgDlg.closeProgressDlg();
                    }
                }
            });

            handler.postDelayed(() -> {
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }

                if (!gotData) {
                    FirebaseUtils.logEvent("VIP_GETPRODUCTLIST_10MORE");
                }
            }, 10000);
        } else {
            XLog.e("pay 已缓存可购买商品列表，发起购买");
            startToSubscribe(activity, BillingConstants.SKUDETAILS_PRODUCT_MAP.get(skuId));
        }
    }

    /**
     * Shared by all stages: false while a stage waits, set true when matching details arrive or
     * when a purchase result follows a started flow; each 10-second timer reads it.
     */
    public static boolean gotData;

    /**
     * Returns before logging anything if no BillingManager exists. Otherwise it logs the delay
     * since buy() in two bucket sets; for example, 4000 ms logs VIP_BUY_CALLBACK_3_5 and
     * VIP_GETPRODUCTLIST_3_6. It then launches the flow and arms a 10-second timer for the
     * purchase result.
     */
    private void startToSubscribe(Activity activity, ProductDetails skuDetails3) {
        if (null == mBillingManager)
            return;

        long duration = System.currentTimeMillis() - startBuyTime;

        if (duration < 3000) {
            FirebaseUtils.logEvent("VIP_BUY_CALLBACK_0_3");
        } else if (duration < 5000) {
            FirebaseUtils.logEvent("VIP_BUY_CALLBACK_3_5");
        } else if (duration < 10000) {
            FirebaseUtils.logEvent("VIP_BUY_CALLBACK_5_10");
        } else {
            FirebaseUtils.logEvent("VIP_BUY_CALLBACK_10_MORE");
        }

        FirebaseUtils.logEvent("VIP_BUY_CALLBACK");

        if (duration < 3000) {
            FirebaseUtils.logEvent("VIP_GETPRODUCTLIST_0_3");
        } else if (duration < 6000) {
            FirebaseUtils.logEvent("VIP_GETPRODUCTLIST_3_6");
        } else if (duration < 10000) {
            FirebaseUtils.logEvent("VIP_GETPRODUCTLIST_6_10");
        } else {
            FirebaseUtils.logEvent("VIP_GETPRODUCTLIST_10MORE");
        }

        // Clearing the handler here also cancels the product-list timer armed in buy().
        gotData = false;
        handler.removeCallbacksAndMessages(null);
        mBillingManager.initiatePurchaseFlow(activity, skuDetails3);

        // onPurchasesUpdated sets gotData when it sees the start flag, which keeps this timer from
        // logging.
        handler.postDelayed(() -> {
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                return;
            }

            if (!gotData) {
                FirebaseUtils.logEvent("VIP_GETGOOGLERETURN_10MORE");
            }
        }, 10000);
    }

    /**
     * Does nothing before initBillingManager has built the manager.
     */
    public void checkSubscribeState() {
        if (null != mBillingManager) {
            mBillingManager.queryPurchases();
        }
    }

    /**
     * Fills SKUDETAILS_PRODUCT_MAP with the "lifetime" details; an empty result leaves the cache
     * empty, so buy() fetches on demand.
     */
    public void queryAllProduct() {
        List<String> skuList = new ArrayList<String>();
        skuList.add("lifetime");

        if (null != mBillingManager) {
            mBillingManager.querySkuDetailsAsync(BillingClient.ProductType.INAPP, "lifetime", new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        for (ProductDetails skuDetails : skuDetailsList) {
                            BillingConstants.SKUDETAILS_PRODUCT_MAP.put(skuDetails.getProductId(), skuDetails);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs two independent SUBS queries, "1month" and "1year_trial". As soon as either one fills
     * SKUDETAILS_MAP, buy() stops fetching and looks skuId up in the cache.
     */
    public void queryAllSubscribe() {
        if (null != mBillingManager) {
            mBillingManager.querySkuDetailsAsync(BillingClient.ProductType.SUBS, "1month", new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        for (ProductDetails skuDetails : skuDetailsList) {
                            BillingConstants.SKUDETAILS_MAP.put(skuDetails.getProductId(), skuDetails);
                        }
                    }
                }
            });

            mBillingManager.querySkuDetailsAsync(BillingClient.ProductType.SUBS, "1year_trial", new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        for (ProductDetails skuDetails : skuDetailsList) {
                            BillingConstants.SKUDETAILS_MAP.put(skuDetails.getProductId(), skuDetails);
                        }
                    }
                }
            });
        }
    }

    public BillingManager getmBillingManager() {
        return mBillingManager;
    }

    /**
     * Only the first call builds the manager; later calls do nothing, and the listener keeps the
     * first bCheckQueryStatus. When that value is true, setup ends with a purchase check, and a
     * result with no purchase sends ACTION_SUBSCRIPT_RESTORE_FAIL_2 instead of logging
     * VIP_BUYFAIL.
     */
    public void initBillingManager(final boolean bCheckQueryStatus) {
        if (null == mBillingManager) {
            mBillingManager = new BillingManager(mCtx, new BillingManager.BillingUpdatesListener() {
                @Override
                public void onBillingClientSetupFinished() {
                    XLog.e("pay onBillingClientSetupFinished");
                    // Fills both caches before any purchase check, so the subscription ids are
                    // known when results are matched against SKUDETAILS_MAP.
                    onBillingInitCallBack();

                    if (bCheckQueryStatus) {
                        checkSubscribeState();
                    }
                }

                @Override
                public void onConsumeFinished(String token,
                                              BillingResult billingResult) {
                    XLog.e("pay onConsumeFinished");
                }

                @Override
                public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
                    XLog.e("pay onPurchasesUpdated");
                    // Nonzero means any code other than BillingResponseCode.OK; the code is logged
                    // under the event chosen by buyFrom.
                    if (resultCode != 0) {
                        Bundle bundle = new Bundle();
                        bundle.putString("subs_error", "" + resultCode);

                        if (buyFrom == 1) {
                            FirebaseUtils.logEvent("VIP_BUY_RESULT", bundle);
                        } else if (buyFrom == 2) {
                            FirebaseUtils.logEvent("NEWVIP_BUY_RESULT", bundle);
                        } else if (buyFrom == 3) {
                            FirebaseUtils.logEvent("NEWVIP_RETAIN_BUY_RESULT", bundle);
                        }
                    }

                    // The delay is bucketed only while BillingManager's static start flag is set,
                    // and clearing the flag keeps a later update from being timed again unless the
                    // flag is set anew.
                    if (BillingManager.hasClickStartSubscribe) {
                        BillingManager.hasClickStartSubscribe = false;

                        gotData = true;

                        long duration3 = System.currentTimeMillis() - BillingManager.startSubscribeTime;

                        if (duration3 < 3000) {
                            FirebaseUtils.logEvent("VIP_GETGOOGLERETURN_0_3");
                        } else if (duration3 < 6000) {
                            FirebaseUtils.logEvent("VIP_GETGOOGLERETURN_3_6");
                        } else if (duration3 < 10000) {
                            FirebaseUtils.logEvent("VIP_GETGOOGLERETURN_6_10");
                        } else {
                            FirebaseUtils.logEvent("VIP_GETGOOGLERETURN_10MORE");
                        }
                    }

                    // Only the first product id of each purchase is checked. "lifetime" sets
                    // hasLifetime, ids present in SKUDETAILS_MAP set hasPayment, and other ids are
                    // ignored. Each flag takes the state of the last matching purchase.
                    if (resultCode == BillingClient.BillingResponseCode.OK) {
                        boolean hasPayment = false;
                        boolean hasLifetime = false;
                        if (purchases != null) {
                            for (Purchase pay : purchases) {
                                List<String> myProductIds = pay.getProducts();
                                // A purchase with no product ids keeps "" and matches neither
                                // branch unless "" is a cache key.
                                String itemId = "";
                                if (myProductIds.size() > 0) {
                                    itemId = myProductIds.get(0);
                                }

                                if ("lifetime".equals(itemId)) {
                                    hasLifetime = pay.getPurchaseState() == Purchase.PurchaseState.PURCHASED;

                                    if (hasLifetime) {
                                        // Only unacknowledged purchases are acknowledged, but
                                        // success info is saved for every purchased one.
                                        if (!pay.isAcknowledged()) {
                                            FirebaseUtils.logEvent(mCtx, "IAP_PURCHASE_OK");
                                            mBillingManager.acknowledgePurchase(pay.getPurchaseToken());
                                        }
                                        SubscribeJsonUtils.updateSubscribeSuccessInfo(mCtx, itemId);
                                    }
                                } else if (BillingConstants.SKUDETAILS_MAP.containsKey(itemId)) {
                                    hasPayment = pay.getPurchaseState() == Purchase.PurchaseState.PURCHASED;

                                    if (hasPayment) {
                                        if (!pay.isAcknowledged()) {
                                            mBillingManager.acknowledgePurchase(pay.getPurchaseToken());

                                            if ("1month".equals(itemId)) {
                                            } else if ("1year_trial".equals(itemId)) {
                                            }
                                        }

                                        SubscribeJsonUtils.updateSubscribeSuccessInfo(mCtx, itemId);
                                    } else {
                                        // A matching subscription that is not in the PURCHASED
                                        // state clears the saved info.
                                        SubscribeJsonUtils.updateSubscribeSuccessInfo(mCtx, "");
                                    }
                                }
                            }
                        }

                        // With no qualifying purchase, for example OK with an empty list, a
                        // restore-fail broadcast goes out, and its action depends on
                        // bCheckQueryStatus.
                        if (!hasPayment && !hasLifetime) {
                            if (!bCheckQueryStatus) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("resultCode", resultCode);
                                FirebaseUtils.logEvent("VIP_BUYFAIL", bundle);

                                Intent i = new Intent();
                                i.setAction("ACTION_SUBSCRIPT_RESTORE_FAIL");
                                mCtx.sendBroadcast(i);
                            } else {
                                Intent i = new Intent();
                                i.setAction("ACTION_SUBSCRIPT_RESTORE_FAIL_2");
                                mCtx.sendBroadcast(i);
                            }
                        } else {
                            // Grant VIP, stop the refresher, then notify listeners through both a
                            // broadcast and EventBus.
                            GlobalSetting.isVip = true;
                            VipRefreshHelper.getInstance().stopRun();

                            Intent i = new Intent();
                            i.setAction("ACTION_SUBSCRIBE_SUCCESS");
                            mCtx.sendBroadcast(i);
                            EventBus.getDefault().post(new VipSuccessMsg());
                        }
                    } else if (resultCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        FirebaseUtils.logEvent("VIP_USERTYPE_PREMIUM");

                        SubscribeJsonUtils.updateSubscribeSuccessInfo(mCtx, "premium_user");

                        GlobalSetting.isVip = true;
                        VipRefreshHelper.getInstance().stopRun();

                        Intent i = new Intent();
                        i.setAction("ACTION_SUBSCRIBE_SUCCESS");
                        EventBus.getDefault().post(new VipSuccessMsg());
                        mCtx.sendBroadcast(i);
                    } else if (resultCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                        FirebaseUtils.logEvent("VIP_BUYFAIL_USER_CANCEL");

                        SubscribeJsonUtils.updateSubscribeSuccessInfo(mCtx, "");
                    } else if (resultCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                        FirebaseUtils.logEvent("VIP_USERTYPE_FREE");

                    }
                }
            });
        }
    }

    /**
     * Called once setup finishes; it is protected, so a subclass can change what is preloaded.
     */
    protected void onBillingInitCallBack() {
        queryAllSubscribe();
        queryAllProduct();
    }
}
