/*
 * Base for view models that build a keyed parameter set through HttpHelper, post it to a service
 * path, and read back the reply. A reply is XOR-masked, URL-safe Base64 text that decrypt turns
 * into JSON. isOK stores that object in jresult and judges success by its code field, while
 * ERROR_MSG holds the failure text. The getters read the "data" member of whichever reply last
 * parsed as JSON. A caller runs initArrayParams, then addParams, then getDataFromService, then a
 * getter.
 */
package com.example.pdfmaker.viewmodel;

import android.text.TextUtils;
import android.util.Base64;

import com.example.pdfmaker.utils.HttpHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseViewModel {

    public static final String PV_YES = "Yes";
    public static String PV_NO = "No";

    public String CL_SETTING = "Setting";
    /**
     * Each request first presets this to a network-failure message, which isOK or an exception may
     * overwrite; a successful call leaves the preset text in place.
     */
    public String ERROR_MSG = null;// label out error msg 
    /**
     * The last reply that parsed as JSON, whatever its code; a request that fails before parsing
     * leaves the previous reply here.
     */
    private JSONObject jresult;

    /**
     * Result of getSimpleReturn: a success flag, plus either the data string or the error text.
     */
    public static class SimpleReturn {
        public boolean isSuccess;
        public String szDesc;
    }

    /**
     * XORs every UTF-8 byte with 0xd, decodes the bytes as URL-safe Base64 without wrapping, and
     * builds a string in the platform charset. Any failure, such as null input or malformed
     * Base64, is printed and yields "", which isOK treats as a failed request.
     */
    public static String decrypt(String content) {
        try {
            byte[] readbtye = content.getBytes("utf-8");// 读取待解密的数据
            for (int i = 0; i < readbtye.length; i++) {
                readbtye[i] = (byte) (readbtye[i] ^ 0xd);
            }
            byte[] dd;
            dd = Base64.decode(readbtye, Base64.URL_SAFE
                    | Base64.NO_WRAP);
            return new String(dd);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String encrypt(String content){
        return HttpHelper.encrypt(content);
    }

    /**
     * Empty input returns false and keeps the caller's ERROR_MSG. A code of 0 or -1 means failure,
     * with msg as the error; a missing code also reads as 0. Any other value succeeds, e.g.
     * {"code":1,"data":5} gives true, while {"msg":"x"} gives false with ERROR_MSG "x".
     */
    private boolean isOK(String szContent) {
        boolean bFlag = false;

        if (TextUtils.isEmpty(szContent))
            return false;

        String szData = decrypt(szContent);
        if (szData == null || szData.length() <= 0) {
            ERROR_MSG = "请求失败";
            return bFlag;
        }

        try {

            JSONObject obj = new JSONObject(szData);
            jresult = obj;

            if (obj.optInt("code") == 0) {
                ERROR_MSG = obj.optString("msg");
                bFlag = false;
            } else if (obj.optInt("code") == -1) {
                ERROR_MSG = obj.optString("msg");
                bFlag = false;
            } else {
                bFlag = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            ERROR_MSG = e.getMessage();
        }

        return bFlag;
    }

    protected void initArrayParams(String szKey) {
        HttpHelper.initArrayParams(szKey);
    }

    protected void initArrayParams(String szKey, String szParamInfo) {
        HttpHelper.initArrayParams(szKey, szParamInfo);
    }

    protected void addParams(String szKey, String szParamInfo, Object
            objParam) {
        HttpHelper.addParams(szKey, szParamInfo, objParam);
    }

    protected <T> void addParamsEntity(String szKey, T entityRole) {
        HttpHelper.addParamsEntity(szKey, entityRole);
    }

    /**
     * If the post throws, ERROR_MSG becomes the exception message, which may be null.
     */
    protected boolean getDataFromService(String szKey, String szRequestUrl) {

        ERROR_MSG = "网络似乎有问题";
        try {
            String szContent = HttpHelper.sendPostRequest(szKey,
                    szRequestUrl);
            return this.isOK(szContent);
        } catch (Exception e) {
            e.printStackTrace();
            ERROR_MSG = e.getMessage();
            return false;
        }
    }

    protected boolean getDataFromServiceUpload(String szKey, String
            szRequestUrl, String szUploadFile) {

        ERROR_MSG = "网络似乎有问题";
        try {
            String szContent = HttpHelper.sendPostRequestUpload(szKey,
                    szRequestUrl, szUploadFile);
            return this.isOK(szContent);
        } catch (Exception e) {
            e.printStackTrace();
            ERROR_MSG = e.getMessage();
            return false;
        }
    }

    protected Object getSingleValueByResult() {
        if (null != jresult) {
            return jresult.opt("data");
        } else {
            return null;
        }

    }

    protected JSONObject getJsonByResultObject() {
        if (null != jresult) {
            return jresult.optJSONObject("data");
        } else {
            return null;
        }

    }

    protected JSONArray getJsonArrayByResultObject() {
        if (null != jresult) {
            return jresult.optJSONArray("data");
        } else {
            return null;
        }
    }

    protected String getStringByResultObject() {
        if (null != jresult) {
            return jresult.optString("data");
        } else {
            return "";
        }
    }

    /**
     * optDouble gives NaN when data is missing or not numeric; with no stored reply the result is
     * a boxed 0.0.
     */
    protected Object getDoubleValueByResult() {
        if (null != jresult) {
            return jresult.optDouble("data");
        } else {
            return 0.0D;
        }
    }

    /**
     * On failure, an empty ERROR_MSG falls back to the data string. For example, {"code":0} with
     * no msg leaves ERROR_MSG as "", so szDesc comes from data.
     */
    protected SimpleReturn getSimpleReturn(String szKey, String szServiceName) {
        SimpleReturn ret = new SimpleReturn();
        if (this.getDataFromService(szKey, szServiceName)) {
            ret.isSuccess = true;
            ret.szDesc = this.getStringByResultObject();
        } else {
            if (TextUtils.isEmpty(ERROR_MSG)) {
                ret.szDesc = this.getStringByResultObject();
            } else {
                ret.szDesc = ERROR_MSG;
            }
        }
        return ret;
    }

}
