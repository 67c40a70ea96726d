package com.example.pdfmaker.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.example.pdfmaker.PdfApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the whole app: null-safe conversions, sizes, file names, toasts, the
 * soft keyboard and small file operations.
 */
public class Utility {

    private static final String DATE_NAME_FORMAT = "yyyyMMddHHmmssSSS";

    /**
     * Time of the last name handed out by getStrDateByCurrentDate.
     */
    private static long sLastDateNameTime = 0;

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * dp to px for the context's density, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Never null: null gives "", anything else its toString().
     */
    public static String getSafeString(Object obj) {
        if (obj == null) {
            return "";
        }
        return obj.toString();
    }

    /**
     * A Number gives its int value; anything else is parsed from its trimmed text. null or text
     * that is not a number gives 0.
     */
    public static int getSafeInt32(Object obj) {
        Integer value = getSafeInt32DefaultNative(obj);
        return value == null ? 0 : value;
    }

    /**
     * Like getSafeInt32, but null when the value is not a number, so the caller can tell "0"
     * from "not a number". "12" gives 12, "12a" gives null.
     */
    public static Integer getSafeInt32DefaultNative(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        try {
            return Integer.parseInt(obj.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static long getSafeLong(Object obj) {
        if (obj == null) {
            return 0;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        try {
            return Long.parseLong(obj.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static float getSafeFloat(Object obj) {
        if (obj == null) {
            return 0f;
        }
        if (obj instanceof Number) {
            return ((Number) obj).floatValue();
        }
        try {
            return Float.parseFloat(obj.toString().trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * A Boolean gives its value, text gives true only for "true" (any case), everything else
     * false.
     */
    public static boolean getSafeBoolean(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        return Boolean.parseBoolean(obj.toString().trim());
    }

    public static void toastMakeError(Context context, String message) {
        showToast(context, message);
    }

    public static void toastMakeSuccess(Context context, String message) {
        showToast(context, message);
    }

    private static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The current local time as yyyyMMddHHmmssSSS, used as a file name. Each call returns a
     * later time than the call before, so names made in the same millisecond (for example one
     * per page in a loop) do not overwrite each other.
     */
    public static synchronized String getStrDateByCurrentDate() {
        long now = System.currentTimeMillis();
        if (now <= sLastDateNameTime) {
            now = sLastDateNameTime + 1;
        }
        sLastDateNameTime = now;
        return new SimpleDateFormat(DATE_NAME_FORMAT, Locale.US).format(new Date(now));
    }

    /**
     * The last part of a path, after the final '/'. Without the extension it is cut at its last
     * '.': "/a/b/scan.jpg" gives "scan.jpg" or "scan". null gives "".
     */
    public static String getLastFileName(String path, boolean withExt) {
        if (path == null) {
            return "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!withExt) {
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                name = name.substring(0, dot);
            }
        }
        return name;
    }

    /**
     * The extension of the last part of a path, with the dot (".jpg") or without it ("jpg").
     * A name without a dot, or null, gives "".
     */
    public static String getFileExtends(String path, boolean withDot) {
        String name = getLastFileName(path, true);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        return withDot ? name.substring(dot) : name.substring(dot + 1);
    }

    public static String getGUID() {
        return UUID.randomUUID().toString();
    }

    public static void hiddenInput(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void showInput(Context context, EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The versionName of the installed package, or "" when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return getSafeString(info.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Writes the stream into the file, replacing it, and closes the stream. Returns false when
     * the copy fails.
     */
    public static boolean copyFile(InputStream in, File toFile) {
        File parent = toFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(toFile);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
    }

    /**
     * Copies a file. An existing target is replaced only when rewrite is true; otherwise the copy
     * is refused and false returned. A missing source gives false.
     */
    public static boolean copyFile(File fromFile, File toFile, boolean rewrite) {
        if (toFile.exists() && !rewrite) {
            return false;
        }
        try {
            return copyFile(new FileInputStream(fromFile), toFile);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies every instance field (of the class and its superclasses) from src into dst, a
     * shallow copy: references are shared. Static and final fields are left alone.
     */
    public static void copyEntity(Object src, Object dst) {
        if (src == null || dst == null) {
            return;
        }
        Class<?> cls = src.getClass();
        while (cls != null && cls != Object.class) {
            if (cls.isInstance(dst)) {
                for (Field field : cls.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        field.set(dst, field.get(src));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            cls = cls.getSuperclass();
        }
    }

    public static void copyTextToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    /**
     * Bytes to megabytes (1 MB = 1024 × 1024 bytes), e.g. 1310720 gives 1.25.
     */
    public static float getMbSize(long bytes) {
        return bytes / 1024f / 1024f;
    }

    /**
     * The device's Android ID, or "" when it cannot be read.
     */
    public static String getDeviceUniqueId() {
        try {
            return getSafeString(Settings.Secure.getString(PdfApplication.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The language the user chose in the app (LocaleUtils), or the device language when none
     * was chosen, e.g. "en".
     */
    public static String getNativeLangCode() {
        String code = LocaleUtils.getSystemLangCode();
        if (isNullOrEmpty(code)) {
            code = Locale.getDefault().getLanguage();
        }
        return code;
    }

    /**
     * Writes obj with Java serialization, replacing the file. Failures are only printed.
     */
    public static void saveSerializable(String path, Object obj) {
        ObjectOutputStream oos = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(obj);
            oos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(oos);
        }
    }

    /**
     * Reads what saveSerializable wrote; null when the file is missing or unreadable.
     */
    public static Object readSerializable(String path) {
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            ois = new ObjectInputStream(fis);
            return ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(ois);
            closeQuietly(fis);
        }
        return null;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
