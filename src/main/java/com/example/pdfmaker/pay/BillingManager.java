/*
 * Drives Google Play purchases through one BillingClient built with this object as its purchase
 * listener. mIsServiceConnected is the shared state: setup sets it and a disconnect clears it.
 * Every request passes through executeServiceRequest, which runs the request at once when
 * connected and otherwise connects first. Answers to launched purchase flows reach
 * onPurchasesUpdated and go to the app listener unchanged. queryPurchases merges two
 * owned-purchase queries into one onPurchasesUpdated call. The constructor reports
 * onBillingClientSetupFinished only after a successful setup.
 */
package com.example.pdfmaker.pay;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.elvishew.xlog.XLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Google Play BillingClient. Results reach the app through BillingUpdatesListener. Without
 * a Play Store the library reports a failed setup and errors or empty lists, so nothing is bought.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * The app's side of billing. onPurchasesUpdated carries both live purchase answers and the
     * merged owned-purchase lists from queryPurchases.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, BillingResult billingResult);

        void onPurchasesUpdated(int resultCode, List<Purchase> purchases);
    }

    /**
     * Set when a purchase flow is launched and cleared by the listener when Play answers.
     */
    public static boolean hasClickStartSubscribe = false;

    /**
     * When the last purchase flow was launched, in milliseconds.
     */
    public static long startSubscribeTime = 0;

    private final BillingClient mBillingClient;
    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * False until a setup answers OK, and false again after a disconnect.
     */
    private boolean mIsServiceConnected;

    public BillingManager(Context ctx, BillingUpdatesListener updatesListener) {
        mBillingUpdatesListener = updatesListener;
        // Using the application context keeps the given Context, which may be an Activity, from
        // being held by the client. Pending purchases are allowed.
        mBillingClient = BillingClient.newBuilder(ctx.getApplicationContext())
                .enablePendingPurchases()
                .setListener(this)
                .build();

        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // When setup fails the app listener is not told. Later requests try to connect
                // again through executeServiceRequest.
                if (mIsServiceConnected) {
                    mBillingUpdatesListener.onBillingClientSetupFinished();
                }
            }
        });
    }

    /**
     * Runs the request after the connection attempt finishes. When the connection failed, the
     * request still runs so the library answers it with its own error code.
     */
    private void startServiceConnection(final Runnable executeOnFinished) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                XLog.e("pay setup finished: " + billingResult.getResponseCode());
                mIsServiceConnected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                // A null runnable is allowed and means the attempt only updates
                // mIsServiceConnected.
                if (executeOnFinished != null) {
                    executeOnFinished.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                XLog.e("pay service disconnected");
                // Nothing reconnects here; the next request made through executeServiceRequest
                // starts a new connection.
                mIsServiceConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * Each query asks for a single product. productType is a BillingClient.ProductType value such
     * as SUBS or INAPP. The listener gets Play's answer directly, including the library's error
     * when there is no connection.
     */
    public void querySkuDetailsAsync(final String productType, final String productId, final ProductDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build());
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
                mBillingClient.queryProductDetailsAsync(params, listener);
            }
        });
    }

    /**
     * Subscriptions are bought with their first offer. The answer comes back through
     * onPurchasesUpdated.
     */
    public void initiatePurchaseFlow(final Activity activity, final ProductDetails productDetails) {
        // With null details the method logs and returns before either static flag is set.
        if (productDetails == null) {
            XLog.e("pay no product details to buy");
            return;
        }
        hasClickStartSubscribe = true;
        startSubscribeTime = System.currentTimeMillis();
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);
                // Only subscriptions get an offer token. One-time products are launched with their
                // details alone.
                if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
                    List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
                    if (offers != null && offers.size() > 0) {
                        builder.setOfferToken(offers.get(0).getOfferToken());
                    }
                }
                List<BillingFlowParams.ProductDetailsParams> paramsList = new ArrayList<>();
                paramsList.add(builder.build());
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(paramsList)
                        .build();
                // The launch code is only logged; whether a purchase happened arrives later in
                // onPurchasesUpdated.
                BillingResult result = mBillingClient.launchBillingFlow(activity, flowParams);
                XLog.e("pay launchBillingFlow: " + result.getResponseCode());
            }
        });
    }

    /**
     * Asks Play for the owned subscriptions and one-time products and hands both lists together to
     * the listener as the answer of the query: what could not be read (no store) is not owned, so a
     * restore then reports that no purchase was found.
     */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // One list collects both answers. The INAPP query starts only inside the SUBS
                // callback, so the two never write to the list at the same time, and the listener
                // is called once.
                final List<Purchase> purchases = new ArrayList<>();
                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult subsResult, List<Purchase> subsList) {
                        // A failed or null SUBS answer adds nothing, and the INAPP query still
                        // runs.
                        if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK && subsList != null) {
                            purchases.addAll(subsList);
                        }
                        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build(), new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult inappResult, List<Purchase> inappList) {
                                if (inappResult.getResponseCode() == BillingClient.BillingResponseCode.OK && inappList != null) {
                                    purchases.addAll(inappList);
                                }
                                XLog.e("pay query purchases: " + subsResult.getResponseCode() + "/" + inappResult.getResponseCode());
                                // The code passed is always OK, whatever Play answered. For
                                // example, SUBS failing while INAPP returns one purchase gives the
                                // listener OK and a list of one.
                                mBillingUpdatesListener.onPurchasesUpdated(BillingClient.BillingResponseCode.OK, purchases);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Play's answer is only logged. A failed acknowledge is not retried here.
     */
    public void acknowledgePurchase(final String purchaseToken) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
                mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        XLog.e("pay acknowledge: " + billingResult.getResponseCode());
                    }
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The code and list go to the app listener as given. The list is not checked for null
        // here.
        mBillingUpdatesListener.onPurchasesUpdated(billingResult.getResponseCode(), purchases);
    }
}
