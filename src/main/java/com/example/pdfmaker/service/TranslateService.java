/*
 * Builds a JSON request body, posts it with x.http(), and adapts the String callback to the
 * caller's Translation callback. The raw answer is parsed with Gson. onError, onCancelled and
 * onFinished pass straight through to the caller. Nothing is kept between calls besides the
 * singleton.
 */
package com.example.pdfmaker.service;

import android.text.TextUtils;

import com.example.pdfmaker.vo.Translation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Sends text to the translation server and returns its answer as a Translation. The server address
 * is read from the system property "pdfmaker.translate.url".
 */
public class TranslateService {
    /**
     * Read on every call, so setting the property takes effect with the next request.
     */
    public final static String URL_PROPERTY = "pdfmaker.translate.url";
    /**
     * Used when the property is not set.
     */
    public final static String DEFAULT_URL = "http://127.0.0.1:8097/translate";

    private static TranslateService instance;

    public static synchronized TranslateService getInstance() {
        if (instance == null) {
            instance = new TranslateService();
        }
        return instance;
    }

    /**
     * The request body is {"q":text,"source":srcLang,"target":dstLang,"format":"text"}; an empty
     * srcLang is sent as "auto". The answer must be {"translatedText":"..."}. Callbacks run on the
     * main thread; an answer without translatedText goes to onError.
     */
    public void tranlate(String text, String srcLang, String dstLang, final Callback.CommonCallback<Translation> callback) {
        JsonObject body = new JsonObject();
        // Null text is sent as an empty string.
        body.addProperty("q", text == null ? "" : text);
        body.addProperty("source", TextUtils.isEmpty(srcLang) ? "auto" : srcLang);
        body.addProperty("target", dstLang);
        body.addProperty("format", "text");

        // The property is looked up here, once per request.
        RequestParams params = new RequestParams(System.getProperty(URL_PROPERTY, DEFAULT_URL));
        // Sends the body as a JSON payload rather than as form fields.
        params.setAsJsonContent(true);
        params.setBodyContent(body.toString());
        // 30000 ms, that is 30 s, for connecting and again for reading.
        params.setConnectTimeout(30000);
        params.setReadTimeout(30000);

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Translation translation;
                try {
                    // An answer that is not JSON makes Gson throw; the caller gets that exception
                    // with isOnCallback true, because it arose inside onSuccess.
                    translation = new Gson().fromJson(result, Translation.class);
                } catch (Exception e) {
                    callback.onError(e, true);
                    return;
                }
                // An empty body parses to null, and JSON without the field, such as
                // {"error":"..."}, leaves translatedText null; both go to onError.
                if (translation == null || translation.translatedText == null) {
                    callback.onError(new IllegalStateException("no translatedText in answer: " + result), true);
                    return;
                }
                callback.onSuccess(translation);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                callback.onError(ex, isOnCallback);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                callback.onCancelled(cex);
            }

            @Override
            public void onFinished() {
                // Still called after an answer was turned into onError, so the caller sees onError
                // and then onFinished.
                callback.onFinished();
            }
        });
    }
}
