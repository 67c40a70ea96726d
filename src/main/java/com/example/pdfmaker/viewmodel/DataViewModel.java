/*
 * Service calls built on BaseViewModel: checking for an app update, fetching OCR data models, and
 * sending feedback with attached pictures. Each method opens a parameter set under its own key,
 * adds fields, posts it to a service path and reads the stored reply through the base getters. The
 * key passed to initArrayParams, addParams and the request must match, or the fields go to a
 * different set.
 */
package com.example.pdfmaker.viewmodel;

import android.content.Context;
import android.os.Build;

import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.utils.JsonToEntity;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.OcrDataModel;

import org.json.JSONArray;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DataViewModel extends BaseViewModel {

    public static final int FEEDBACK_1 = 1;

    public static final int FEEDBACK_RATE_US_2 = 2;

    public static final int FEEDBACK_UPLOAD_IMAGE = 9;

    public static final int FEEDBACK_UPLOAD_AL_10 = 10;

    public static final int FEEDBACK_UPLOAD_EDGE_11 = 11;

    public static final int FEEDBACK_UPLOAD_RANDOM_12 = 12;

    public static final int FEEDBACK_UPLOAD_HOME_13 = 13;

    public static final int FEEDBACK_UPLOAD_FILTER = 14;

    public static final int FEEDBACK_UPLOAD_SUBSCRIBE_15 = 15;

    static DataViewModel _this;

    /**
     * Creates a new instance on every call and stores it in _this.
     */
    public static DataViewModel sharedInstance() {
        _this = new DataViewModel();
        return _this;
    }
    /**
     * Sends the platform with a fixed build code of 91. Returns the data value converted by
     * Utility.getSafeInt32, or 0 when the call fails, so 0 cannot be told apart from a failure.
     */
    public int checkAppUpdate(Context context) {
        initArrayParams("checkAppUpdate");
        addParams("checkAppUpdate", "platform","android");
        addParams("checkAppUpdate", "buildCode", 91);

        boolean succeed = getDataFromService("checkAppUpdate","appupdate/checkAppUpdate");
        if (succeed) {
            int verCode = Utility.getSafeInt32(getSingleValueByResult());
            return verCode;
        }else
            return 0;
    }



    /**
     * Returns null, not an empty list, when the call fails; otherwise JsonToEntity converts the
     * data array.
     */
    public List<OcrDataModel> downloadOcr() {
        initArrayParams("downloadOcr");

        List<OcrDataModel> modelList = null;

        boolean succeed = getDataFromService("downloadOcr", "download/downloadOcr");
        if (succeed) {
            JSONArray jsonArray = getJsonArrayByResultObject();
            jsonArray = getJsonArrayByResultObject();
            modelList = JsonToEntity.jsonToArrayEntity(jsonArray, OcrDataModel.class);
        }
        return modelList;
    }



    /**
     * A message rejected by Utility.isNullOrEmpty is sent as a single space. The time zone id is
     * lower-cased, e.g. "Europe/Paris" becomes "europe/paris". contact goes out as feedIndexs and
     * the user GUID as userEmail.
     */
    public boolean feedback(String message, String contact, int feedSource, String szPics) {


        initArrayParams("feedback");
        if (Utility.isNullOrEmpty(message))
            message = " ";
        Locale locale = Locale.getDefault();
        String languageCode = locale.getLanguage();

        TimeZone tz = TimeZone.getDefault();
        String szTimeZone = Utility.getSafeString(tz.getID());
        szTimeZone = szTimeZone.toLowerCase();

        addParams("feedback", "content", message);
        addParams("feedback", "phoneBrand", Build.BRAND);
        addParams("feedback", "phoneModel", Build.MODEL);
        addParams("feedback", "deviceName", Build.DEVICE);
        addParams("feedback", "osPlatform", "android");
        addParams("feedback", "systemVersion", Build.VERSION.RELEASE);
        addParams("feedback", "appVersion", Utility.getAppVersion(PdfApplication.getContext()));
        addParams("feedback", "zone", szTimeZone);
        addParams("feedback", "systemLanguageCode", languageCode);
        addParams("feedback", "deviceUniqueId", Utility.getDeviceUniqueId());
        addParams("feedback", "feedSource", feedSource);
        addParams("feedback", "feedIndexs", contact);
        addParams("feedback", "userEmail", SpUtils.getAppUserGUID());


        // szPics is passed as the upload argument, and success follows isOK's code rule.
        boolean succeed = getDataFromServiceUpload("feedback", "feedback/feedback1", szPics);

        return succeed;
    }
}
