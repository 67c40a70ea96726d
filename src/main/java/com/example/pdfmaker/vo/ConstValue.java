/*
 * Holds the app's shared constants as static fields of one class with no methods, so callers read
 * each value directly by name. The values are grouped by prefix: FROM_ tags, KEY_ names, RQ_
 * request codes, ACTION_ names, CAPTURE_MODE_ modes, and a few numeric limits. Fields declared
 * static final with a constant initializer are copied into calling classes at compile time, so
 * changing one means rebuilding those callers. Fields without final can be reassigned at run time,
 * and every later reader sees the new value.
 */
package com.example.pdfmaker.vo;

public class ConstValue {

    public static final String FROM_DOC_SUBFOLDER = "subFolder";
    public static final String FROM_MULTI_IMAGE_CROP = "from_multi_image_crop";
    public static final String FROM_REPLACE = "replace";
    public static final String FROM_PAGE_LIST = "pageList";
    public static final String FROM_ADD_EDIT = "addEdit";
    public static final String FROM_EDIT_ADD_IMAGE = "editAddImage";
    public static final String FROM_MOVE_COPY = "moveCopy";
    public static final String FROM_EDIT = "edit";
    public static final String FROM_TOOL_DOC = "doc";
    public static final String FROM_TOOL_DOC_SORT = "docSort";
    public static final String FROM_TOOL_IMPORT_PICTURE = "importPicture";
    public static final String FROM_TOOL_IMPORT_FILES = "importFiles";
    public static final String FROM_TOOL_NO_SHADOW = "noShadow";
    public static final String FROM_TOOL_IMAGE_TO_TEXT = "imageToText";
    public static final String FROM_TOOL_PDF_EXTRACT = "pdfExtract";
    public static final String FROM_TOOL_PDF_MERGE = "pdfMerge";
    public static final String FROM_TOOL_PDF_PASSWORD = "pdfPassword";
    public static final String FROM_TOOL_PDF_ADJUSTMENT = "pdfAdjustment";
    public static final String FROM_TOOL_PDF_TO_PPT = "pdfToPPT";
    public static final String FROM_TOOL_PDF_TO_IMAGE = "pdfToImage";
    public static final String FROM_TOOL_PDF_TO_LONG_IMAGE = "pdfToLongImage";
    /**
     * The text differs from the field name here ("pdfToDoc" and "pdfToXls"), so search by the
     * string value when tracing where these tags are produced.
     */
    public static final String FROM_TOOL_PDF_TO_WORD = "pdfToDoc";
    public static final String FROM_TOOL_PDF_TO_EXCEL = "pdfToXls";
    public static final String FROM_TOOL_PDF_ANTI_WATERMARK = "pdfAntiWatermark";

    public static final String FROM_TOOLS_SMART_SCAN = "smartScan";
    public static final String FROM_TOOLS_SCAD_ID_CARD = "scanIdCard";
    public static final String FROM_TOOLS_SCAN_ID_CARD_EDIT = "scanIdCardEdit";

    public static final String FROM_TOOLS_QRCODE = "qrcode";

    /**
     * TRUE is the text "true", not a boolean, so any comparison against it works on strings.
     */
    public static final String TRUE = "true";
    public static final String KEY_SELECTED_IMAGE_LIST = "selectedImageList";
    public static final String KEY_ARRAY_IMAGE_FILES = "arrayImages";
    public static final String KEY_ARRAY_PDF_FILES = "arrayPdfFiles";
    public static final String KEY_IMAGE_FILE = "imageFile";
    public static final String KEY_PDF_FILE = "pdfFile";
    public static final String KEY_IS_EDIT = "isEdit";
    public static final String KEY_SELECT_INDEX = "selectIndex";
    public static final String KEY_FROM = "from";
    public static final String KEY_SUB_FROM = "subFrom";
    public static final String KEY_FILE_PATH = "filePath";
    public static final String KEY_IS_CROP = "isCrop";
    public static final String KEY_TAG = "tag";

    /**
     * Request codes start at 256 and jump from 265 straight to 272, so no field here takes 266 to
     * 271.
     */
    public static final int RQ_SIGNATURE = 256;
    public static final int RQ_DOODLE = 257;
    public static final int RQ_SELECTED_IMAGE = 258;
    public static final int RQ_REQUEST_APP_ALL_FILE = 259;
    public static final int RQ_SHARE = 260;
    public static final int RQ_ANTI_THEFT = 261;
    public static final int RQ_BROWSE_FILE = 262;
    public static final int RQ_EDIT_PAGE = 263;
    public static final int RQ_SELECT_DOC_FILE = 264;
    public static final int RQ_PAGE_LIST = 265;
    public static final int RQ_PDF_SIZE = 272;
    public static final int RQ_SORT = 273;
    public static final int RQ_TAG_SELECT = 273;
    public static final int RQ_EDIT_IMAGE = 274;
    public static final int RQ_SET_TAG = 274;

    public static final int RQ_APP_LOCK = 275;
    public static final int RQ_EDIT_ADD_IMAGE = 275;
    public static final int RQ_MOVE_COPY = 276;
    public static final int RQ_PDF_SETTING = 277;
    public static final int RQ_QRCODE = 278;

    public static final int RQ_SELECT_IMAGE_PREVIEW = 1001;

    public static final int FEEDBACK_SOURCE_HOME_1 = 1;
    public static final int FEEDBACK_SOURCE_RATEUS_2 = 2;
    public static final int FEEDBACK_SOURCE_CAMERA_3 = 3;


    public static final String ACTION_DELETE_IMAGE = "ACTION_DELETE_IMAGE";
    public static final String ACTION_CLEAR_IMPORT_IMAGE = "ACTION_CLEAR_IMPORT_IMAGE";
    public static final String ACTION_REPLACE = "ACTION_REPLACE";
    public static final String ACTION_RECREATE = "ACTION_RECREATE";
    public static final String ACTION_UPDATE_PROGRESS = "ACTION_UPDATE_PROGRESS";
    public static final String ACTION_UPDATE_PDF_PASSWORD = "ACTION_UPDATE_PDF_PASSWORD";
    public static final String ACTION_DOWNLOAD_FINISHED = "ACTION_DOWNLOAD_FINISHED";
    public static final String ACTION_DOWNLOAD_OCR = "ACTION_DOWNLOAD_OCR";

    public static final String CONVERT_DOCUMENT = "convert_document";
    public static final String TARGET_FILE_XLS = "xls";
    public static final String TARGET_FILE_PPT = "ppt";

    public static final String TARGET_FILE_DOC = "docx";


    /**
     * The passport, single and double modes all begin with the text "idCard", so
     * startsWith("idCard") matches all four modes while equals matches only one.
     */
    public static final String CAPTURE_MODE_ID_CARD = "idCard";
    public static final String CAPTURE_MODE_ID_CARD_PASSPORT = "idCard_Passport";
    public static final String CAPTURE_MODE_ID_CARD_SINGLE = "idCard_Single";
    public static final String CAPTURE_MODE_ID_CARD_DOUBLE = "idCard_Double";
    public static final String CAPTURE_MODE_TO_TEXT_WORD = "toTextWord";

    /**
     * PN_PIN and PN_PURCHASED_INFO lack final, so they are not compile-time constants: any code
     * can reassign them, and readers get the current value rather than one fixed at build time.
     */
    public static String PN_PIN = "pin";
    public static String PN_PURCHASED_INFO = "purchase_info";
    public static final String ACTION_SUBSCRIBE_SUCCESS = "ACTION_SUBSCRIBE_SUCCESS";
    public static final String ACTION_GET_EXIT_ADS_SUCCESS = "ACTION_GET_EXIT_ADS_SUCCESS";
    public static final String ACTION_LOAD_NATIVE_SUCCESS = "ACTION_LOAD_NATIVE_SUCCESS";
    /**
     * The array reference is final but its six entries are not, so assigning FILTERS[0] changes it
     * for every reader; indexes 0 to 5 follow the listed order.
     */
    public static final String[] FILTERS = {"original", "no_shadows", "lighten", "magic_color", "b_w", "grayscale"};


    public static float DEFAULT_DISTANCE_ASPECT_VALUE = 0.2f;
    public static float BITMAP_RECT_OFFSET_VALUE = -0.01f;
    public static int BITMAP_COMPRESS_QUALITY = 80;
    /**
     * 1024 * 1024 is evaluated in int arithmetic as 1,048,576 and then widened to long; larger
     * factors would overflow before the widening unless one operand were written as a long.
     */
    public static long MAX_BITMAP_SIZE = 1024 * 1024;


    public static int MAX_FILE_FOLDER_NUM = 2000;
    /**
     * This is the same 1,048,576 as MAX_BITMAP_SIZE but typed int, and both are non-final, so
     * reassigning one leaves the other unchanged.
     */
    public static int MAX_FILE_LENGTH = 1024 * 1024;
    public static int ANIMATE_DURATION_FILTE = 1400;

    public static final String ACTION_SUBSCRIPT_RESTORE_FAIL = "ACTION_SUBSCRIPT_RESTORE_FAIL";
    public static final String ACTION_SUBSCRIPT_RESTORE_FAIL_2 = "ACTION_SUBSCRIPT_RESTORE_FAIL_2";
}
