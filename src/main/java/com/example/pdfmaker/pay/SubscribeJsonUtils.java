/*
 * Saves and checks a subscription flag kept as a JSON object with productId, purchased and
 * updateTime, which is encrypted through EncryptUtils under SEED and written to one file. Both
 * public methods are synchronized on the class, so within one process a check does not run while
 * an update is writing.
 */
package com.example.pdfmaker.pay;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the last subscription result as an encrypted JSON record in the app's files dir. The
 * record is only ever written by updateSubscribeSuccessInfo, after Google Play reported a purchase.
 */
public class SubscribeJsonUtils {
    /**
     * Each update replaces this whole file, because a plain FileOutputStream truncates it.
     */
    private final static String FILE_NAME = "subscribe_info.json";
    /**
     * Passed to EncryptUtils on both the write path and the read path.
     */
    private final static String SEED = "subscribe_info";

    private static File getFile(Context ctx) {
        return new File(ctx.getFilesDir(), FILE_NAME);
    }

    /**
     * productId is the bought product ("1month", "1year_trial", "lifetime", "premium_user"); an
     * empty id records that there is no valid purchase.
     */
    public static synchronized void updateSubscribeSuccessInfo(Context ctx, String productId) {
        OutputStream os = null;
        try {
            JSONObject json = new JSONObject();
            // A null id is stored as "" so that productId is always a string field.
            json.put("productId", productId == null ? "" : productId);
            // Derived from the id: "1month" gives true, while null or "" gives false.
            json.put("purchased", !TextUtils.isEmpty(productId));
            json.put("updateTime", System.currentTimeMillis());
            String encrypted = EncryptUtils.getInstance(ctx).encrypt(SEED, json.toString());
            // An empty cipher text returns before the file is opened, so any earlier record stays
            // as it was.
            if (TextUtils.isEmpty(encrypted)) {
                return;
            }
            os = new FileOutputStream(getFile(ctx));
            os.write(encrypted.getBytes(StandardCharsets.UTF_8));
            os.flush();
        } catch (Exception e) {
            // Failures are only printed, and the method returns normally either way.
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True only when a stored record decrypts and names a purchased product.
     */
    public static synchronized boolean isSubscribeSuccess(Context ctx) {
        File file = getFile(ctx);
        if (!file.exists()) {
            return false;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            // The buffer is sized from the file length once, and the loop repeats because a single
            // read may return fewer bytes than asked.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = is.read(data, read, data.length - read);
                // If the stream ends early, only the bytes actually read are decoded.
                if (n < 0) {
                    break;
                }
                read += n;
            }
            String encrypted = new String(data, 0, read, StandardCharsets.UTF_8).trim();
            if (TextUtils.isEmpty(encrypted)) {
                return false;
            }
            String text = EncryptUtils.getInstance(ctx).decrypt(SEED, encrypted);
            if (TextUtils.isEmpty(text)) {
                return false;
            }
            JSONObject json = new JSONObject(text);
            // Both conditions are required, so {"purchased":true,"productId":""} counts as not
            // subscribed.
            return json.optBoolean("purchased", false) && !TextUtils.isEmpty(json.optString("productId", ""));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
