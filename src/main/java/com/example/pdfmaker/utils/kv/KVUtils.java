/*
 * Wraps MMKV behind the IKVStorage interface. initialize must run before get, get(key, mode) or
 * getMultiProcess, which throw RuntimeException until it has set the static hasInit flag. Each
 * lookup opens the MMKV store for the given ID and wraps it in a new StorageImpl. StorageImpl's
 * methods forward one-to-one to MMKV's encode and decode calls.
 */
package com.example.pdfmaker.utils.kv;

import android.content.Context;
import android.os.Parcelable;

import com.tencent.mmkv.MMKV;

public class KVUtils {
    /**
     * 默认进程不共享
     */
    public static final int MODE_SINGLE_PROCESS = 1;
    /**
     * 多进程间共享
     */
    public static final int MODE_MULTI_PROCESS = 2;

    /**
     * Set to true once initialize completes and never reset.
     */
    private static boolean hasInit = false;

    private static void checkInitialize() {
        if (!hasInit) {
            throw new RuntimeException("KVStorage has not initialize!");
        }
    }

    /**
     * 获取KV存储
     *
     * @param key,单进程模式
     * @return
     */
    public static IKVStorage get(String key) {
        checkInitialize();
        // Calls get(key, mode) with single-process mode, so the init check runs twice. The mode
        // constants are passed unchanged as MMKV's mode argument.
        return get(key, MODE_SINGLE_PROCESS);
    }

    /**
     * @param key
     * @param mode
     * @return
     */
    public static IKVStorage get(String key, int mode) {
        checkInitialize();
        // Returns a new wrapper on every call; wrappers for the same ID read and write the same
        // stored data.
        return new KVUtils.StorageImpl(MMKV.mmkvWithID(key, mode));
    }

    /**
     * 获取默认存档
     *
     * @return
     */
    public static IKVStorage getDefault() {
        // Opens MMKV's default store without calling checkInitialize. Before initialize, any
        // failure here comes from MMKV rather than from this class's RuntimeException.
        return new KVUtils.StorageImpl(MMKV.defaultMMKV());
    }

    /**
     * 多进程间共享
     *
     * @param key
     * @return
     */
    public static IKVStorage getMultiProcess(String key) {
        checkInitialize();
        return get(key, MODE_MULTI_PROCESS);
    }

    public static void initialize(Context context) {
        try {
            // If the first attempt throws anything, one more attempt is made. An exception from
            // the retry propagates, and hasInit stays false.
            MMKV.initialize(context);
        } catch (Throwable e) {
            MMKV.initialize(context);
        }
        hasInit = true;
    }

    /**
     * IKVStorage实现类代理 MMKV类
     */
    private static class StorageImpl implements IKVStorage {

        private MMKV impl;

        StorageImpl(MMKV impl) {
            this.impl = impl;
        }

        @Override
        public String[] allKeys() {
            return impl.allKeys();
        }

        @Override
        public void clear() {
            // Maps clear to MMKV's clearAll, which wipes every key in this store, not only the
            // keys this wrapper wrote.
            impl.clearAll();
        }

        @Override
        public boolean contains(String key) {
            return impl.containsKey(key);
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            return impl.decodeBool(key, defaultValue);
        }

        @Override
        public byte[] getBytes(String key) {
            // Takes no default value, so MMKV decides what a missing key returns.
            return impl.decodeBytes(key);
        }

        @Override
        public double getDouble(String key, double defaultValue) {
            return impl.decodeDouble(key, defaultValue);
        }

        @Override
        public float getFloat(String key, float defaultValue) {
            return impl.decodeFloat(key, defaultValue);
        }

        @Override
        public int getInt(String key, int defaultValue) {
            return impl.decodeInt(key, defaultValue);
        }

        @Override
        public long getLong(String key, long defaultValue) {
            return impl.decodeLong(key, defaultValue);
        }

        @Override
        public <T extends Parcelable> T getParcelable(String key, Class<T> clazz, T defaultValue) {
            return impl.decodeParcelable(key, clazz, defaultValue);
        }

        @Override
        public String getString(String key, String defaultValue) {
            return impl.decodeString(key, defaultValue);
        }

        @Override
        public void remove(String key) {
            impl.remove(key);
        }

        @Override
        public boolean saveBoolean(String key, boolean value) {
            // Each save returns MMKV's encode result directly. The encode overload is chosen by
            // the parameter's static type, so saveFloat stores a float even for whole numbers.
            return impl.encode(key, value);
        }

        @Override
        public boolean saveBytes(String key, byte[] value) {
            return impl.encode(key, value);
        }

        @Override
        public boolean saveDouble(String key, double value) {
            return impl.encode(key, value);
        }

        @Override
        public boolean saveFloat(String key, float value) {
            return impl.encode(key, value);
        }

        @Override
        public boolean saveInt(String key, int value) {
            return impl.encode(key, value);
        }

        @Override
        public boolean saveLong(String key, long value) {
            return impl.encode(key, value);
        }

        @Override
        public boolean saveParcelable(String key, Parcelable value) {
            return impl.encode(key, value);
        }

        @Override
        public boolean saveString(String key, String value) {
            return impl.encode(key, value);
        }
    }
}
