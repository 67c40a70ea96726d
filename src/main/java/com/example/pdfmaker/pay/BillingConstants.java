package com.example.pdfmaker.pay;

import com.android.billingclient.api.ProductDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * Product details fetched from Google Play, cached by product id. Both maps stay empty until Play
 * answers a query, so screens must cope with missing entries.
 */
public class BillingConstants {
    /**
     * Subscriptions ("1month", "1year_trial").
     */
    public static Map<String, ProductDetails> SKUDETAILS_MAP = new HashMap<>();

    /**
     * One-time products ("lifetime").
     */
    public static Map<String, ProductDetails> SKUDETAILS_PRODUCT_MAP = new HashMap<>();
}
