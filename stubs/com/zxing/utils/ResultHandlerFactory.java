// Stand-in for the ZXing sample's ResultHandlerFactory (not part of any served library): only the members this app calls.
package com.zxing.utils;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

/**
 * Classifies a decoded barcode by what its content is, using ZXing's result parsers (which look
 * at both the text and the barcode format): URI, TEXT, PRODUCT, ISBN, EMAIL_ADDRESS, TEL, SMS,
 * GEO, WIFI, ADDRESSBOOK, CALENDAR or VIN.
 */
public final class ResultHandlerFactory {
    private ResultHandlerFactory() {
    }

    /** The name of the result's {@link com.google.zxing.client.result.ParsedResultType}, e.g. "URI". */
    public static String makeResultHandler(Activity activity, Result rawResult) {
        ParsedResult result = ResultParser.parseResult(rawResult);
        return result.getType().name();
    }
}
