/*
 * Encrypts and decrypts strings with AES, using a key derived from a caller-supplied seed and a
 * random 32-byte salt kept in the "crypto_info" preferences. encrypt() returns uppercase hex of
 * the ciphertext and decrypt() expects that hex back. Both derive the key through getBytesKey2
 * using PBKDF2 with 1000 iterations and a 128-bit output. The salt is stored as comma-separated
 * signed byte values through toStr and read back with toArr, so decryption needs the same seed and
 * the same stored salt. Exceptions from the cipher call become an empty string.
 */
package com.example.pdfmaker.pay;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密解密工具类
 */

public class EncryptUtils {
    /**
     * Static, so all instances share it; any length other than 32 makes getBytesKey2 reload or
     * regenerate it.
     */
    private static byte[] mSaltCache;
    private final static String HEX = "0123456789ABCDEF";
    Context mCtx;

    /**
     * Keeps the context passed on the first getInstance call; later contexts are ignored.
     */
    static EncryptUtils instance;

    public EncryptUtils(Context ctx) {
        mCtx = ctx;
    }

    public static EncryptUtils getInstance(Context ctx) {
        if (null == instance) {
            instance = new EncryptUtils(ctx);
        }

        return instance;
    }

    /**
     * High nibble first; masking with 0x0f removes sign extension, so byte -1 gives "FF".
     */
    private void appendHex(StringBuffer sb, byte b) {
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    /**
     * "AES" without mode or padding uses the provider's default transformation; any exception is
     * swallowed and null is returned.
     */
    private byte[] en_de_crypt(byte[] sKey, byte[] in, int mode) {
        SecretKeySpec skeySpec = new SecretKeySpec(sKey, "AES");
        byte[] encrypted = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(mode, skeySpec);
            encrypted = cipher.doFinal(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * Seeds a SHA1PRNG from the "Crypto" provider with the key bytes and generates a 128-bit key;
     * if that provider is missing or anything fails, it returns null.
     */
    private byte[] getBytesKey(String encryKey) {
        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            sr.setSeed(encryKey.getBytes());
            kgen.init(128, sr);
            SecretKey skey = kgen.generateKey();
            byte[] sKey = skey.getEncoded();

            return sKey;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private byte[] getBytesKey2(String encryKey) {
        if (null == mSaltCache || mSaltCache.length != 32) {
            SharedPreferences sp = mCtx.getSharedPreferences("crypto_info", Context.MODE_PRIVATE);
            String salt = sp.getString("salt", "");
            if (!TextUtils.isEmpty(salt)) {
                mSaltCache = toArr(salt);
            }

            // If no stored salt exists or it does not parse to 32 bytes, a new one is written with
            // commit(). Replacing the salt changes every derived key, so text encrypted earlier
            // can no longer be decrypted.
            if (null == mSaltCache || mSaltCache.length != 32) {
                SecureRandom random = new SecureRandom();
                byte[] saltarray = new byte[32];
                random.nextBytes(saltarray);

                sp.edit().putString("salt", toStr(saltarray)).commit();

                mSaltCache = saltarray;
            }
        }

        int ITERATION_COUNT = 1000;
        // 128 is the key length in bits, giving a 16-byte AES key.
        PBEKeySpec keyspec = new PBEKeySpec(encryKey.toCharArray(), mSaltCache,
                ITERATION_COUNT, 128);

        SecretKeyFactory factory = null;
        byte[] raw = null;
        try {
            factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

            raw = factory.generateSecret(keyspec)
                    .getEncoded();

            // Wrapping in SecretKeySpec returns the same bytes, so raw is unchanged.
            SecretKeySpec skeySpec = new SecretKeySpec(raw,
                    "AES");
            raw = skeySpec.getEncoded();

            return raw;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * string to byte[] eg:
     * "1,2,3,4"--->byte[]{1,2,3,4}
     * <p>
     * convert string to byte[] array
     *
     * @param s string
     * @return byte[] 返回byte[]
     */
    public static byte[] toArr(String s) {
        // Uses a comma separator and 0 for entries that fail to parse.
        return toArr(s, null, (byte) 0);
    }

    /**
     * string to byte[] eg:
     * "1,2,3,4"--->byte[]{1,2,3,4}
     * <p>
     * convert string to byte[] array
     *
     * @param s string
     * @param d if the value failed parsed,will be replace default data
     * @param p parse splice, default is ","
     * @return byte[] 返回byte[]
     */
    public static byte[] toArr(String s, String p, byte d) {
        // Null or empty input gives null, not an empty array.
        if (TextUtils.isEmpty(s)) {
            return null;
        } else {
            // The separator is a regular expression, so characters such as "." or "|" must be
            // escaped, and trailing empty fields are dropped.
            String[] ss = s.split(TextUtils.isEmpty(p) ? "," : p);
            byte[] b = new byte[ss.length];

            for (int i = 0; i < b.length; i++) {
                try {
                    // Values outside -128 to 127, for example "200", fail to parse and become d.
                    b[i] = Byte.parseByte(ss[i]);
                } catch (Exception e) {
                    b[i] = d;
                }
            }
            return b;
        }
    }

    public String decrypt(String seed, String encrypted) {
        byte[] keyb = getBytesKey2(seed);
        byte[] encrypted2 = toBytes(encrypted);
        byte[] result = en_de_crypt(keyb, encrypted2, Cipher.DECRYPT_MODE);
        if (result == null) {
            return "";
        }
        // Uses the platform default charset, matching getBytes() in encrypt.
        return new String(result);
    }

    public String encrypt(String seed, String cleartext) {
        byte[] rawKey = getBytesKey2(seed);
        byte[] result = en_de_crypt(rawKey, cleartext.getBytes(), Cipher.ENCRYPT_MODE);

        if (result == null) {
            return "";
        }

        return toHex(result);
    }

    /**
     * Reads two hex digits per byte, so "0AFF" gives {10, -1}, since 0xFF is 255 and narrows to
     * -1. An odd final digit is ignored, and a non-hex pair throws NumberFormatException.
     */
    private byte[] toBytes(String hexString) {
        byte[] result = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length() / 2; i++) {
            result[i] = Integer.valueOf(hexString.substring(i * 2, 2 + i * 2), 16).byteValue();
        }
        return result;
    }

    private String toHex(byte[] array) {
        if (array == null) {
            return "";
        }
        final StringBuffer result = new StringBuffer(array.length * 2);
        for (int i = 0; i < array.length; i++) {
            appendHex(result, array[i]);
        }
        return result.toString();
    }

    /**
     * byte[] to string eg:
     * byte[]{1,2,3,4}--->"1,2,3,4"
     * <p>
     * byte[] array to string
     *
     * @param ss byte[]
     * @return string type
     */
    public static String toStr(byte[] ss) {
        // Comma-joined signed values, so {1, -2} gives "1,-2"; this is the format getBytesKey2
        // stores the salt in.
        return toStr(ss, null);
    }

    /**
     * byte[] to string eg:
     * byte[]{1,2,3,4}--->"1,2,3,4"
     * <p>
     * byte[] array to string
     *
     * @param ss byte[]
     * @param p  p is parse splice,default is ","
     * @return string type
     */
    public static String toStr(byte[] ss, String p) {
        // Null gives null and an empty array gives "", so the two cases stay distinct.
        if (ss == null) {
            return null;
        }

        int l = ss.length;
        if (l <= 0) {
            return "";
        }

        String s = TextUtils.isEmpty(p) ? "," : p;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l; i++) {
            sb.append(String.valueOf(ss[i]));
            if (i != l - 1) {
                sb.append(s);
            }
        }

        return sb.toString();
    }
}
