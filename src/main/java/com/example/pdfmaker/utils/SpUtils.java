/*
 * Static helpers that read and write persistent app settings, one-time flags and counters across
 * three stores: the default SharedPreferences (reached through getDefaultSharedPreferences), the
 * KVUtils default store and the CacheDoubleUtils cache. Each getter reads one key and supplies a
 * default when the key is absent, and its matching setter writes the same key in the same store,
 * so a value written to one store is never seen by a getter on another. Counters use a read,
 * increment, write-back sequence. SharedPreferences writes use either commit, which writes to disk
 * before returning, or apply, which updates memory at once and writes to disk later.
 */
package com.example.pdfmaker.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.CacheDoubleUtils;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.utils.kv.KVUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The string values of the key constants, not the field names, are what is saved on the device, so
 * changing a value loses access to data saved under the old one; several differ from their field
 * names, such as KEY_APP_USER_GUID saving under "KEY_GUID".
 */
public class SpUtils {
    public static final String KEY_SUBSCRIBE_DEFAULT_PAGE = "KEY_SUBSCRIBE_DEFAULT_PAGE";
    public static final String KEY_SUBSCRIBE_GUIDER_PAGE = "KEY_SUBSCRIBE_GUIDER_PAGE";

    static final String KEY_APP_USER_GUID = "KEY_GUID";
    static final String KEY_SELF_EMAIL = "KEY_SELF_EMAIL";
    static final String KEY_FILE_SORT_TYPE = "KEY_FILE_SORT_TYPE";
    static final String KEY_SORT_TYPE = "KEY_SORT_TYPE";
    static final String KEY_IMAGE_SORT_TYPE = "KEY_IMAGE_SORT_TYPE";
    static final String KEY_UPLOAD_RANDOM = "KEY_UPLOAD_RANDOM";
    static final String KEY_USE_APP_LOCK = "KEY_USE_APP_LOCK";
    static final String KEY_USE_FILE_FOLDER_LOCK = "KEY_USE_FILE_FOLDER_LOCK";
    static final String KEY_FILE_FOLDER_PASSWORD = "KEY_FILE_FOLDER_PASSWORD";
    static final String KEY_DENY_CAMERA_TIMES = "KEY_DENY_CAMERA_TIMES";
    static final String KEY_DENY_STORE_TIMES = "KEY_DENY_STORE_TIMES";
    static final String KEY_TEST_VIP = "KEY_TEST_VIP";
    static final String KEY_IS_ENTER_INTO_EXPORT_COMPLETE = "KEY_IS_ENTER_INTO_EXPORT_COMPLETE";
    static final String KEY_SHARE_COUNT = "KEY_SHARE_COUNT";
    static final String KEY_ENTER_PAGE_LIST_TIMES = "KEY_ENTER_PAGE_LIST_TIMES";
    static final String KEY_TIP_CROP_NO = "KEY_TIP_CROP_NO";
    static final String KEY_FILTER_MODE = "KEY_FILTER_MODE";
    static final String KEY_HOME_TOOL_REDPOINT = "KEY_HOME_TOOL_REDPOINT";
    static final String KEY_USER_COLOR = "KEY_USER_COLOR";
    static final String KEY_FIRST_SIGN = "KEY_FIRST_SIGN";
    static final String KEY_SIGNATURE_PROMPT = "KEY_SIGNATURE_PROMPT";
    static final String KEY_FIRST_GUIDER_IMPORT = "KEY_FIRST_GUIDER_IMPORT";
    static final String KEY_FIRST_CAMERA_GUIDER = "KEY_FIRST_CAMERA_GUIDER";
    static final String KEY_FIRST_FINISH_SHARE_GUIDER = "KEY_FIRST_FINISH_SHARE_GUIDER";
    static final String KEY_FIRST_CAMERA_GUIDER_1 = "KEY_FIRST_CAMERA_GUIDER_1";
    static final String KEY_FIRST_PAGELIST_NEXT_GUIDER = "KEY_FIRST_PAGELIST_NEXT_GUIDER";
    static final String KEY_FIRST_CROP_NEXT_GUIDER = "KEY_FIRST_CROP_NEXT_GUIDER";
    static final String KEY_FIRST_EDIT_NEXT_GUIDER = "KEY_FIRST_EDIT_NEXT_GUIDER";
    static final String KEY_FIRST_PDF_SETTING = "KEY_FIRST_PDF_SETTING";

    static final String KEY_SUB_FOLDER_CAMERA_CLICKED = "KEY_SUB_FOLDER_CAMERA_CLICKED";
    static final String KEY_FIRST_INSTALL_VERSION = "KEY_FIRST_VERSION";
    static final String KEY_FIRST_INSTALL_DATE = "KEY_FIRST_INSTALL_DATE";
    static final String KEY_CAMERA_FLASH_MODE = "KEY_CAMERA_FLASH_MODE";
    static final String KEY_HOME_CAMERA_TIPS = "KEY_HOME_CAMERA_TIPS";
    static final String KEY_HOME_CAMERA_NEW_GUIDE = "KEY_HOME_CAMERA_NEW_GUIDE";
    static final String KEY_CAMERA_TO_PAGELIST = "KEY_CAMERA_TO_PAGELIST";
    static final String KEY_CHECK_EDIT_RECT_PATH = "KEY_CHECK_EDIT_RECT_PATH";
    static final String KEY_CHECK_FILTER_PATH = "KEY_CHECK_FILTER_PATH";
    static final String KEY_VIP_A_B = "KEY_VIP_A_B";
    static final String KEY_PAGE_LIST_A_B = "KEY_PAGE_LIST_A_B";
    static final String KEY_TOP_BANNER_A_B = "KEY_TOP_BANNER_A_B";
    static final String KEY_REWARDAD_REMOVE_WATERMARK_A_B = "KEY_REWARDAD_REMOVE_WATERMARK_A_B";
    static final String KEY_LOG_EVENT_WATERMARK_A_B = "KEY_LOG_EVENT_WATERMARK_A_B";
    static final String KEY_APP_LUANCH_TIMES = "KEY_APP_LUANCH_TIMES";
    static final String KEY_APP_TIMES = "KEY_APP_TIMES";
    static final String KEY_START_LAUNCH_TIMES = "KEY_START_LAUNCH_TIMES";
    static final String KEY_LOW_ENTER_PAGELIST_NUM = "KEY_LOW_ENTER_PAGELIST_NUM";
    static final String KEY_CURRENT_INSTALL_VERSION= "KEY_CURRENT_INSTALL_VERSION";
    static final String KEY_TIP_REWARD_REMOVE_WATEROMARK_NO = "KEY_TIP_REWARD_REMOVE_WATEROMARK_NO";
    static final String KEY_DRAG_MULTI_SELECTED_GUIDE = "KEY_DRAG_MULTI_SELECTED_GUIDE";
    /**
     * The stored key is "report_home_banner", which shares no text with the field name; it lives
     * in CacheDoubleUtils, not in the preferences.
     */
    static final String KEY_COMMIT_HOME_CROP = "report_home_banner";
    static final String KEY_FIVE_STAR = "KEY_FIVE_STAR";

    /**
     * Public key read and written through the KVUtils store by getLastEditSize and
     * saveLastEditSize.
     */
    public static final String LAST_EDIT_SIZE = "LAST_EDIT_SIZE";

    /**
     * Defaults to true, so the red point shows until setShowToolRedPoint(false) saves false in the
     * KV store.
     */
    public static boolean canShowToolRedPoint() {
        return KVUtils.getDefault().getBoolean(KEY_HOME_TOOL_REDPOINT, true);
    }
    /**
     * All three must hold: not VIP, the user has not turned the tip off (default true, changed by
     * setRewardRemoveWatermarkTipShowNextTime), and the reward-ad A/B group is 1 outside a rich
     * country. For a VIP user the && stops early, so neither store is read.
     */
    public static boolean canShowRewardRemoveWatermarkTip() {
        return !GlobalSetting.isVip
                && KVUtils.getDefault().getBoolean(KEY_TIP_REWARD_REMOVE_WATEROMARK_NO, true) && isRewardAdRemoveWMABAdTest();
    }

    /**
     * getSerializable returns a Serializable; the boxed default true or the stored Boolean is
     * unboxed by the cast. Only cropTipDontShowNextTime changes it, by storing false.
     */
    public static boolean canShowCropTip() {
        return (boolean) CacheDoubleUtils.getInstance().getSerializable(KEY_TIP_CROP_NO, true);
    }

    /**
     * Tries the application context first, then the application instance, then the top activity.
     * Each is a context of the same app, so each path yields the same default preferences file.
     */
    static SharedPreferences getDefaultSharedPreferences() {
        if (PdfApplication.getContext() != null) {
            return PreferenceManager.getDefaultSharedPreferences(PdfApplication.getContext());
        } else if (PdfApplication.sharedInstance() != null) {
            return PreferenceManager.getDefaultSharedPreferences(PdfApplication.sharedInstance());
        } else {
            return PreferenceManager
                    .getDefaultSharedPreferences(ActivityUtils.getTopActivity());
        }
    }


    // account related
    public static String getAppUserGUID() {
        // Returns "" until setAppUserGUID has run, so callers can test for an empty string to
        // learn whether an ID exists.
        return getDefaultSharedPreferences().getString(
                KEY_APP_USER_GUID, "");
    }

    /**
     * Each call makes a fresh GUID and overwrites any earlier one. The code never checks for an
     * existing value, so the caller must decide when calling is wanted.
     */
    public static void setAppUserGUID() {
        getDefaultSharedPreferences().edit()
                .putString(KEY_APP_USER_GUID, Utility.getGUID())
                .commit();
    }

    public static String getAppUserEMail() {
        return getDefaultSharedPreferences().getString(
                KEY_SELF_EMAIL, "");
    }

    public static void setAppUserEMail(String email) {
        getDefaultSharedPreferences().edit()
                .putString(KEY_SELF_EMAIL, email)
                .commit();
    }
    /**
     * Defaults to "sort by date desc". This is a separate key from getSortType, whose default
     * "lastModified desc" uses a different wording.
     */
    public static String getFileManagerSortType() {
        return getDefaultSharedPreferences().getString(
                KEY_FILE_SORT_TYPE, "sort by date desc");
    }

    public static void setFileManagerSortType(String sType) {
        getDefaultSharedPreferences().edit()
                .putString(KEY_FILE_SORT_TYPE, sType)
                .commit();
    }

    public static String getSortType() {
        return getDefaultSharedPreferences().getString(
                KEY_SORT_TYPE, "lastModified desc");
    }

    /**
     * apply makes the new value visible to getSortType at once, while the disk write finishes in
     * the background.
     */
    public static void saveSortType(String sType) {
        getDefaultSharedPreferences().edit()
                .putString(KEY_SORT_TYPE, sType)
                .apply();
    }

    public static String getimageSortType() {
        return getDefaultSharedPreferences().getString(
                KEY_IMAGE_SORT_TYPE, "lastModified desc");
    }

    public static void saveImageSortType(String sType) {
        getDefaultSharedPreferences().edit()
                .putString(KEY_IMAGE_SORT_TYPE, sType)
                .apply();
    }

    /**
     * A one-way flag: only true is ever written here, and getHasUploadRandom returns false until
     * this runs.
     */
    public static void setHasUploadRandom() {
        getDefaultSharedPreferences().edit()
                .putBoolean(KEY_UPLOAD_RANDOM, true)
                .commit();
    }

    public static boolean getHasUploadRandom() {
        return getDefaultSharedPreferences().getBoolean(
                KEY_UPLOAD_RANDOM, false);
    }


    /**
     * Both lock flags default to false, so a fresh install has no app lock and no folder lock.
     */
    public static boolean getUserAppLock() {
        return getDefaultSharedPreferences().getBoolean(
                KEY_USE_APP_LOCK, false);
    }

    public static void setUserAppLock(boolean bType) {
        getDefaultSharedPreferences().edit()
                .putBoolean(KEY_USE_APP_LOCK, bType)
                .commit();
    }

    public static boolean getUseFileFolderLock() {
        return getDefaultSharedPreferences().getBoolean(
                KEY_USE_FILE_FOLDER_LOCK, false);
    }

    public static void setUseFileFolderLock(boolean bType) {
        getDefaultSharedPreferences().edit()
                .putBoolean(KEY_USE_FILE_FOLDER_LOCK, bType)
                .commit();
    }

    /**
     * Returns "" when no folder password has been saved.
     */
    public static String getUseFileFolderPwd() {
        return getDefaultSharedPreferences().getString(
                KEY_FILE_FOLDER_PASSWORD, "");
    }

    public static void setUseFileFolderPwd(String sType) {
        getDefaultSharedPreferences().edit()
                .putString(KEY_FILE_FOLDER_PASSWORD, sType)
                .commit();
    }

    /**
     * Shared by setAppLaunchTime_1, which resets the count to 1, and setAppLaunchTimeAdded, which
     * increments it; the default is 0.
     */
    public static int getAppLaunchTime() {
        return getDefaultSharedPreferences().getInt(
                KEY_APP_LUANCH_TIMES, 0);
    }

    public static void setAppLaunchTime_1() {
        getDefaultSharedPreferences().edit()
                .putInt(KEY_APP_LUANCH_TIMES, 1)
                .apply();
    }

    /**
     * Reads the current count and writes count + 1, so a count of 0 becomes 1. Two calls in a row
     * add 2 because apply updates the in-memory value at once.
     */
    public static void setAppLaunchTimeAdded() {
        int times = getAppLaunchTime();
        times++;
        getDefaultSharedPreferences().edit()
                .putInt(KEY_APP_LUANCH_TIMES, times)
                .apply();
    }

    public static int getAppTimes() {
        return getDefaultSharedPreferences().getInt(
                KEY_APP_TIMES, 0);
    }

    /**
     * Same increment pattern as the launch counter but on KEY_APP_TIMES, and it uses commit, so
     * the new count is on disk when the method returns.
     */
    public static void setAppTimesAdded() {
        int times = getAppTimes();
        times++;
        getDefaultSharedPreferences().edit()
                .putInt(KEY_APP_TIMES, times)
                .commit();
    }

    public static int getDenyCameraTimes() {
        return getDefaultSharedPreferences().getInt(
                KEY_DENY_CAMERA_TIMES, 0);
    }

    /**
     * Each call adds one to the stored count of camera denials; starting from the default 0, the
     * first call stores 1.
     */
    public static void setDenyCameraTimesAdded() {
        int times = getDenyCameraTimes();
        times++;
        getDefaultSharedPreferences().edit()
                .putInt(KEY_DENY_CAMERA_TIMES, times)
                .commit();
    }

    public static int getDenyStoreTimes() {
        return getDefaultSharedPreferences().getInt(
                KEY_DENY_STORE_TIMES, 0);
    }

    /**
     * Same pattern for storage denials, counted separately from camera denials.
     */
    public static void setDenyStoreTimesAdded() {
        int times = getDenyStoreTimes();
        times++;
        getDefaultSharedPreferences().edit()
                .putInt(KEY_DENY_STORE_TIMES, times)
                .commit();
    }

    /**
     * Defaults to false and changes only through saveVipTest.
     */
    public static boolean getVipTest() {
        boolean bType = getDefaultSharedPreferences().getBoolean(
                KEY_TEST_VIP, false);
        return bType;
    }

    public static void saveVipTest(boolean bFlag) {
        getDefaultSharedPreferences().edit()
                .putBoolean(KEY_TEST_VIP, bFlag)
                .apply();
    }

    public static boolean isEnterIntoExportComplete() {
        return getDefaultSharedPreferences().getBoolean(KEY_IS_ENTER_INTO_EXPORT_COMPLETE, false);
    }

    public static void setEnterIntoExportComplete(boolean enter) {
        getDefaultSharedPreferences().edit()
                .putBoolean(KEY_IS_ENTER_INTO_EXPORT_COMPLETE, enter)
                .apply();
    }

    public static int getShareCount() {
        return getDefaultSharedPreferences().getInt(
                KEY_SHARE_COUNT, 0);
    }

    /**
     * Pre-increment stores the read value plus one; with no saved count, 0 becomes 1.
     */
    public static void saveShareCount() {
        int count = getShareCount();
        getDefaultSharedPreferences().edit()
                .putInt(KEY_SHARE_COUNT, ++count)
                .apply();
    }

    /**
     * Unlike the other counters this defaults to 1. The first setEnterPageListTimesAdded call
     * therefore stores 2, not 1.
     */
    public static int getEnterPageListTimes() {
        return getDefaultSharedPreferences().getInt(KEY_ENTER_PAGE_LIST_TIMES, 1);
    }

    public static void setEnterPageListTimesAdded() {
        int times = getEnterPageListTimes();
        times++;
        getDefaultSharedPreferences().edit().putInt(KEY_ENTER_PAGE_LIST_TIMES, times).commit();
    }

    /**
     * Writes false into the CacheDoubleUtils entry that canShowCropTip reads, so the tip stays
     * hidden after this call.
     */
    public static void cropTipDontShowNextTime() {
        CacheDoubleUtils.getInstance().put(KEY_TIP_CROP_NO, false);
    }

    /**
     * Saved in the KV store with default 0.
     */
    public static int getFilterMode() {
        return KVUtils.getDefault().getInt(KEY_FILTER_MODE, 0);
    }

    /**
     * Mode 1 counts as low memory; the default 0 and every other value do not.
     */
    public static boolean isFilterMode_Low_Memory() {
        return getFilterMode() == 1;
    }

    public static void setFilterMode(int mode) {
        KVUtils.getDefault().saveInt(KEY_FILTER_MODE, mode);
    }

    /**
     * Returns the result of KVUtils.saveBoolean.
     */
    public static boolean setShowToolRedPoint(boolean showRedPoint) {
        return KVUtils.getDefault().saveBoolean(KEY_HOME_TOOL_REDPOINT, showRedPoint);
    }

    // Keeps only the three most recent colors, stored comma-separated
    public static int saveNewColor(String color) {
        // getNewColor keeps only entries starting with '#'. A saved color without '#' is therefore
        // written but dropped on the next read.
        ArrayList<String> userColor = getNewColor();
        // Appended at the end with no duplicate check, so saving a color already in the list keeps
        // both copies.
        userColor.add(color);
        List<String> strings = userColor;
        if (userColor.size() > 3) {
            // Keeps the last three. Example: [#a, #b, #c] plus #d gives size 4, and subList(1, 4)
            // keeps [#b, #c, #d].
            strings = userColor.subList(userColor.size() - 3, userColor.size());
        }
        String cl = "";
        for (String c: strings) {
            // Builds "#b,#c,#d," with a trailing comma, which the next step removes.
            cl += c + ",";
        }
        // The length check guards substring; with at least one color the string always ends in a
        // comma.
        if (cl.length() > 0)
            cl = cl.substring(0, cl.length() - 1);
        getDefaultSharedPreferences().edit().putString(KEY_USER_COLOR, cl).commit();
        // Returns how many colors were saved, from 1 to 3.
        return strings.size();
    }

    public static ArrayList<String> getNewColor() {
        ArrayList<String> newColor = new ArrayList<>();
        // With nothing saved the split yields one empty element. It fails the '#' test, so the
        // returned list is empty rather than containing a blank entry.
        String[] colorStr = getDefaultSharedPreferences().getString(KEY_USER_COLOR, "").split("[,]");
        for (int i = 0; i < colorStr.length; i++) {
            if (colorStr[i].startsWith("#"))
                newColor.add(colorStr[i]);
        }
        return newColor;
    }

    /**
     * Stores an empty string, which getNewColor turns into an empty list.
     */
    public static void clearUserColor() {
        getDefaultSharedPreferences().edit().putString(KEY_USER_COLOR, "").apply();
    }

    /**
     * Defaults to true until setFirstSign(false) is called.
     */
    public static boolean getFirstSign() {
        return getDefaultSharedPreferences()
                .getBoolean(KEY_FIRST_SIGN, true);
    }

    public static void setFirstSign(boolean first) {
        getDefaultSharedPreferences().edit().putBoolean(KEY_FIRST_SIGN, first).apply();
    }

    /**
     * A one-way prompt flag: false until setSignaturePrompt stores true.
     */
    public static boolean getSignaturePrompt() {
        return getDefaultSharedPreferences()
                .getBoolean(KEY_SIGNATURE_PROMPT, false);
    }

    public static void setSignaturePrompt() {
        getDefaultSharedPreferences().edit().putBoolean(KEY_SIGNATURE_PROMPT, true).apply();
    }

    /**
     * Each guider pair follows one pattern: the getter defaults to true on a new install, and the
     * matching setIsNot method commits false so the guide is not shown again.
     */
    public static boolean getIsFirstGuiderImport() {
        return getDefaultSharedPreferences()
                .getBoolean(KEY_FIRST_GUIDER_IMPORT, true);
    }

    public static void setIsNotFirstGuiderImport() {
        getDefaultSharedPreferences().edit()
                .putBoolean(KEY_FIRST_GUIDER_IMPORT, false)
                .commit();
    }

    public static boolean getIsFirstFinishShareGuider() {
        return getDefaultSharedPreferences()
                .getBoolean(KEY_FIRST_FINISH_SHARE_GUIDER, true);
    }

    public static void setIsNotFirstFinishShareGuider() {
        getDefaultSharedPreferences().edit()
                .putBoolean(KEY_FIRST_FINISH_SHARE_GUIDER, false)
                .commit();
    }

    /**
     * KEY_FIRST_CAMERA_GUIDER and KEY_FIRST_CAMERA_GUIDER_1 are independent keys, so clearing one
     * leaves the other true.
     */
    public static boolean getIsFirstCameraGuider() {
        return getDefaultSharedPreferences()
                .getBoolean(KEY_FIRST_CAMERA_GUIDER, true);
    }

    public static void setIsNotFirstCameraGuider() {
        getDefaultSharedPreferences().edit()
                .putBoolean(KEY_FIRST_CAMERA_GUIDER, false)
                .commit();
    }

    public static boolean getIsFirstCameraGuider_1() {
        return getDefaultSharedPreferences()
                .getBoolean(KEY_FIRST_CAMERA_GUIDER_1, true);
    }

    public static void setIsNotFirstCameraGuider_1() {
        getDefaultSharedPreferences().edit()
                .putBoolean(KEY_FIRST_CAMERA_GUIDER_1, false)
                .commit();
    }

    public static boolean getIsFirstPageListNextGuider() {
        return getDefaultSharedPreferences().getBoolean(KEY_FIRST_PAGELIST_NEXT_GUIDER, true);
    }

    public static void setIsNotFirstPageListNextGuider() {
        getDefaultSharedPreferences().edit()
                .putBoolean(KEY_FIRST_PAGELIST_NEXT_GUIDER, false)
                .commit();
    }

    public static boolean getIsFirstCropNextGuider() {
        return getDefaultSharedPreferences().getBoolean(KEY_FIRST_CROP_NEXT_GUIDER, true);
    }

    public static void setIsNotFirstCropNextGuider() {
        getDefaultSharedPreferences().edit()
                .putBoolean(KEY_FIRST_CROP_NEXT_GUIDER, false)
                .commit();
    }

    public static boolean getIsFirstEditNextGuider() {
        return getDefaultSharedPreferences().getBoolean(KEY_FIRST_EDIT_NEXT_GUIDER, true);
    }

    public static void setIsNotFirstEditNextGuider() {
        getDefaultSharedPreferences().edit()
                .putBoolean(KEY_FIRST_EDIT_NEXT_GUIDER, false)
                .commit();
    }

    /**
     * Returns "" until saveFirstInstallVersion has stored a version.
     */
    public static String getFirstInstallVersion() {
        return getDefaultSharedPreferences()
                .getString(KEY_FIRST_INSTALL_VERSION, "");
    }

    /**
     * Every call overwrites both the version and the date, so they record the last call, not
     * necessarily the first install.
     */
    public static void saveFirstInstallVersion() {
        try {
            // If getting the app version throws, the catch skips the date write too, and both
            // getters keep returning "".
            getDefaultSharedPreferences().edit()
                    .putString(KEY_FIRST_INSTALL_VERSION, Utility.getAppVersion(PdfApplication.getContext()))
                    .apply();

            // Format yyMMdd gives six digits: two-digit year, month, day. It uses the device's
            // default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
            String des = sdf.format(new Date());
            getDefaultSharedPreferences().edit()
                    .putString(KEY_FIRST_INSTALL_DATE, des)
                    .apply();
        } catch (Exception e) {}

    }

    /**
     * Returns the yyMMdd string written by saveFirstInstallVersion, or "".
     */
    public static String getFirstInstallDate() {
        return getDefaultSharedPreferences()
                .getString(KEY_FIRST_INSTALL_DATE, "");
    }

    public static boolean getSubFolderCameraClicked() {
        return getDefaultSharedPreferences()
                .getBoolean(KEY_SUB_FOLDER_CAMERA_CLICKED, false);
    }

    public static void setSubFolderCameraClicked() {
        getDefaultSharedPreferences().edit()
                .putBoolean(KEY_SUB_FOLDER_CAMERA_CLICKED, true)
                .commit();
    }

    /**
     * Same first-time pattern as the guiders: true until setIsNotFirstEnterPdfSetting commits
     * false.
     */
    public static boolean getIsFirstEnterPdfSetting() {
        return getDefaultSharedPreferences()
                .getBoolean(KEY_FIRST_PDF_SETTING, true);
    }

    public static void setIsNotFirstEnterPdfSetting() {
        getDefaultSharedPreferences().edit()
                .putBoolean(KEY_FIRST_PDF_SETTING, false)
                .commit();
    }

    /**
     * Defaults to "auto". Any string passed to setCameraFlashMode is stored as given, without
     * checks.
     */
    public static String getCameraFlashMode() {
        return getDefaultSharedPreferences().getString(KEY_CAMERA_FLASH_MODE, "auto");
    }

    public static void setCameraFlashMode(String type) {
        getDefaultSharedPreferences().edit().putString(KEY_CAMERA_FLASH_MODE, type).apply();
    }

    /**
     * Both home camera flags default to true and accept any boolean from their setters.
     */
    public static boolean isHomeCameraTips() {
        return getDefaultSharedPreferences().getBoolean(KEY_HOME_CAMERA_TIPS, true);
    }

    public static void setHomeCameraTips(boolean home) {
        getDefaultSharedPreferences().edit().putBoolean(KEY_HOME_CAMERA_TIPS, home).apply();
    }

    public static boolean isHomeCameraNewGuide() {
        return getDefaultSharedPreferences().getBoolean(KEY_HOME_CAMERA_NEW_GUIDE, true);
    }

    public static void setHomeCameraNewGuide(boolean newGuide) {
        getDefaultSharedPreferences().edit().putBoolean(KEY_HOME_CAMERA_NEW_GUIDE, newGuide).apply();
    }

    /**
     * Defaults to 0. saveCameraToPageListCount stores the read value plus one.
     */
    public static int getCameraToPageListCount() {
        return getDefaultSharedPreferences().getInt(KEY_CAMERA_TO_PAGELIST, 0);
    }

    public static void saveCameraToPageListCount() {
        int count = getCameraToPageListCount();
        getDefaultSharedPreferences().edit().putInt(KEY_CAMERA_TO_PAGELIST, ++count).apply();
    }

    /**
     * Kept in the CacheDoubleUtils cache. clearTempCheckRectPath stores "", which the getter
     * cannot tell apart from a path never saved.
     */
    public static String getTempCheckRectPath() {
        return CacheDoubleUtils.getInstance().getString(KEY_CHECK_EDIT_RECT_PATH, "");
    }

    public static void saveTempCheckRectPath(String path) {
        CacheDoubleUtils.getInstance().put(KEY_CHECK_EDIT_RECT_PATH, path);
    }

    public static void clearTempCheckRectPath() {
        saveTempCheckRectPath("");
    }


    /**
     * This temp path lives in the KV store, unlike the rect path above. Clearing it stores "", the
     * same as the default.
     */
    public static String getTempFilterExceptionPath() {
        return KVUtils.getDefault().getString(KEY_CHECK_FILTER_PATH, "");
    }

    public static void saveTempFilterExceptionPath(String path) {
        KVUtils.getDefault().saveString(KEY_CHECK_FILTER_PATH, path);
    }

    public static void clearTempFilterExceptionPath() {
        saveTempFilterExceptionPath("");
    }

    /**
     * The long is narrowed by the cast, so values outside the int range wrap. The getter's default
     * -1 means no group has been stored.
     */
    public static void setPageListAB(long a_b) {
        getDefaultSharedPreferences().edit().putInt(KEY_PAGE_LIST_A_B, (int) a_b).commit();
    }

    public static int getPageListAB() {
        return getDefaultSharedPreferences().getInt(KEY_PAGE_LIST_A_B, -1);
    }

    /**
     * Returns true without reading the stored page-list group.
     */
    public static boolean isPageListTest() {
        return true;
    }

    /**
     * Stored in the KV store with the same long-to-int cast; the default -1 means no group.
     */
    public static void setVIPAB(long a_b) {
        KVUtils.getDefault().saveInt(KEY_VIP_A_B, (int) a_b);
    }

    public static int getVIPAB() {
        return KVUtils.getDefault().getInt(KEY_VIP_A_B, -1);
    }

    /**
     * Returns true without reading the stored VIP group.
     */
    public static boolean isVIPTest() {
        return true;
    }

    public static void setRewardAdRemoveWMAB(long a_b) {
        KVUtils.getDefault().saveInt(KEY_REWARDAD_REMOVE_WATERMARK_A_B, (int) a_b);
    }

    public static int getRewardAdRemoveWMAB() {
        return KVUtils.getDefault().getInt(KEY_REWARDAD_REMOVE_WATERMARK_A_B, -1);
    }

    /**
     * True only for group 1 outside a rich country. With the default -1, meaning never set, this
     * is false.
     */
    public static boolean isRewardAdRemoveWMABAdTest() {
        return getRewardAdRemoveWMAB() == 1 && !RichCountryUtils.getInstance().isRichCountry();
    }

    /**
     * Stores a boxed Integer in CacheDoubleUtils. getTopBannerAB unboxes it through the cast, with
     * -1 when absent.
     */
    public static void setTopBannerAB(long a_b) {
        CacheDoubleUtils.getInstance().put(KEY_TOP_BANNER_A_B, (int) a_b);
    }

    public static int getTopBannerAB() {
        return (int) CacheDoubleUtils.getInstance().getSerializable(KEY_TOP_BANNER_A_B, -1);
    }

    public static boolean isTopBannerTest() {
        return getTopBannerAB() == 1;
    }

    /**
     * A one-way flag: once true, hasLogEventRewardAdRemoveWMAB keeps returning true.
     */
    public static void setLogEventRewardAdRemoveWMABDone() {
        KVUtils.getDefault().saveBoolean(KEY_LOG_EVENT_WATERMARK_A_B, true);
    }

    public static boolean hasLogEventRewardAdRemoveWMAB() {
        return KVUtils.getDefault().getBoolean(KEY_LOG_EVENT_WATERMARK_A_B, false);
    }

    /**
     * Resets only the KV count. Any value saved under the same key in the default preferences is
     * left as it is.
     */
    public static void clearStartLaunchTime() {
        KVUtils.getDefault().saveInt(KEY_START_LAUNCH_TIMES, 0);
    }

    // Falls back to the count in the default preferences when the KV store has none yet
    public static void setStartLaunchTimeAdded() {
        // Zero counts as unset, which triggers the fallback. Example: KV 0 and preferences 5 gives
        // 6 in KV; after that KV is non-zero and the preferences are not read.
        int startTime = KVUtils.getDefault().getInt(KEY_START_LAUNCH_TIMES, 0);
        if (startTime == 0) {
            startTime = getDefaultSharedPreferences().getInt(KEY_START_LAUNCH_TIMES, 0);
        }
        // Always writes to the KV store. After clearStartLaunchTime, a preferences value of 5
        // makes the next count 6, not 1.
        KVUtils.getDefault().saveInt(KEY_START_LAUNCH_TIMES, ++startTime);
    }

    public static int getStartLaunchTime() {
        return KVUtils.getDefault().getInt(KEY_START_LAUNCH_TIMES, 0);
    }

    /**
     * The same read-increment-save on the KV store; from the default 0, the first call stores 1.
     */
    public static void setLowEnterPagelistNumAdd() {
        int enterVipNum = getLowEnterPagelistNum();
        enterVipNum++;
        KVUtils.getDefault().saveInt(KEY_LOW_ENTER_PAGELIST_NUM, enterVipNum);
    }

    public static int getLowEnterPagelistNum() {
        return KVUtils.getDefault().getInt(KEY_LOW_ENTER_PAGELIST_NUM, 0);
    }

    public static int getLastEditSize() {
        return KVUtils.getDefault().getInt(LAST_EDIT_SIZE, 0);
    }

    public static void saveLastEditSize(int size) {
        KVUtils.getDefault().saveInt(LAST_EDIT_SIZE, size);
    }

    /**
     * False until saveCurrentVersion has stored the running version. It turns false again whenever
     * the app version changes.
     */
    public static boolean getSaveCurrentVersion() {
        return getDefaultSharedPreferences().getString(KEY_CURRENT_INSTALL_VERSION, "").equals(Utility.getAppVersion(PdfApplication.getContext()));
    }

    public static void saveCurrentVersion() {
        getDefaultSharedPreferences().edit().putString(KEY_CURRENT_INSTALL_VERSION, Utility.getAppVersion(PdfApplication.getContext())).apply();
    }

    /**
     * Each of these counters uses a literal key in the KV store and returns the new value, so the
     * first call returns 1.
     */
    public static int setPageVipTimesAdded() {
        int vipimp = KVUtils.getDefault().getInt("PAGE_VIP_VIEW", 0);
        vipimp++;
        KVUtils.getDefault().saveInt("PAGE_VIP_VIEW", vipimp);
        return vipimp;
    }

    public static int setPageListOpenTimesAdded() {
        int imp = KVUtils.getDefault().getInt("PAGE_PAGELIST_VIEW", 0);
        imp++;
        KVUtils.getDefault().saveInt("PAGE_PAGELIST_VIEW", imp);
        return imp;
    }

    /**
     * Adds one on each call and does no date check of its own.
     */
    public static int setOpenDayTimeAdded() {
        int imp = KVUtils.getDefault().getInt("APP_LAUNCH_DAYS", 0);
        imp++;
        KVUtils.getDefault().saveInt("APP_LAUNCH_DAYS", imp);
        return imp;
    }

    public static int setAppOpenImpressionTimesAdded() {
        int imp = KVUtils.getDefault().getInt("AD_APPOPEN_VIEW", 0);
        imp++;
        KVUtils.getDefault().saveInt("AD_APPOPEN_VIEW", imp);
        return imp;
    }

    public static int setBannerImpressionTimesAdded() {
        int imp = KVUtils.getDefault().getInt("AD_BANNER_VIEW", 0);
        imp++;
        KVUtils.getDefault().saveInt("AD_BANNER_VIEW", imp);
        return imp;
    }

    public static int setNativeExitImpressionTimesAdded() {
        int imp = KVUtils.getDefault().getInt("AD_NATIVE_EXIT_VIEW", 0);
        imp++;
        KVUtils.getDefault().saveInt("AD_NATIVE_EXIT_VIEW", imp);
        return imp;
    }

    public static int setInterstitialImpressionTimesAdded() {
        int imp = KVUtils.getDefault().getInt("AD_INT_HOMEPL_VIEW", 0);
        imp++;
        KVUtils.getDefault().saveInt("AD_INT_HOMEPL_VIEW", imp);
        return imp;
    }

    public static int setInterstitialLoadingPageImpressionTimesAdded() {
        int imp = KVUtils.getDefault().getInt("AD_INT_LOADINGPAGE_VIEW", 0);
        imp++;
        KVUtils.getDefault().saveInt("AD_INT_LOADINGPAGE_VIEW", imp);
        return imp;
    }

    /**
     * Passing false makes canShowRewardRemoveWatermarkTip return false from then on; passing true
     * shows the tip again.
     */
    public static void setRewardRemoveWatermarkTipShowNextTime(boolean show) {
        KVUtils.getDefault().saveBoolean(KEY_TIP_REWARD_REMOVE_WATEROMARK_NO, show);
    }

    /**
     * Defaults to true and stores whatever boolean setDragMultiSelectedGuide receives.
     */
    public static boolean isDragMultiSelectedGuide() {
        return getDefaultSharedPreferences().getBoolean(KEY_DRAG_MULTI_SELECTED_GUIDE, true);
    }

    public static void setDragMultiSelectedGuide(boolean d) {
        getDefaultSharedPreferences().edit().putBoolean(KEY_DRAG_MULTI_SELECTED_GUIDE, d).apply();
    }

    /**
     * Reads the "report_home_banner" cache entry, giving false until saveReportHomeCrop stores
     * true.
     */
    public static boolean hasReportHomeCrop() {
        return (boolean) CacheDoubleUtils.getInstance().getSerializable(KEY_COMMIT_HOME_CROP, false);
    }

    public static void saveReportHomeCrop() {
        CacheDoubleUtils.getInstance().put(KEY_COMMIT_HOME_CROP, true);
    }

    /**
     * A one-way flag: false until setFiveStar commits true.
     */
    public static boolean getFiveStar() {
        return getDefaultSharedPreferences()
                .getBoolean(KEY_FIVE_STAR, false);
    }

    public static void setFiveStar() {
        getDefaultSharedPreferences().edit()
                .putBoolean(KEY_FIVE_STAR, true)
                .commit();
    }

    /**
     * The languages string is the preferences key itself. A string equal to another key's value
     * would share that entry. It defaults to false until saveOcrDataSuccess stores true.
     */
    public static boolean getOcrData(String languages) {
        return getDefaultSharedPreferences().getBoolean(languages, false);
    }

    public static void saveOcrDataSuccess(String languages) {
        getDefaultSharedPreferences().edit().putBoolean(languages, true).apply();
    }
}
