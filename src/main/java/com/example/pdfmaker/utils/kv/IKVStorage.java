package com.example.pdfmaker.utils.kv;

import android.os.Parcelable;

/**
 * This is a key-value store contract. Every getter except getBytes takes a default for a missing
 * key, and getParcelable also needs the target class. Each save method returns the backend's
 * success flag. clear wipes every key in this store, not just one. A KVUtils implementation maps
 * each call straight onto MMKV.
 */
public interface IKVStorage {

    /**
     * 返回所有key
     *
     * @return
     */
    String[] allKeys();

    /**
     * 清除全部
     */
    void clear();

    /**
     * 是否包含指定key
     *
     * @param key
     * @return
     */
    boolean contains(String key);

    /**
     * 获取 Boolean 值
     *
     * @param key          保存时key
     * @param defaultValue 读取时默认值
     * @return
     */
    boolean getBoolean(String key, boolean defaultValue);

    /**
     * 获取byte值
     *
     * @param key
     * @return
     */
    byte[] getBytes(String key);

    /**
     * 获取Double
     *
     * @param key
     * @param defaultValue
     * @return
     */
    double getDouble(String key, double defaultValue);

    /**
     * 获取浮点数
     *
     * @param key
     * @param defaultValue
     * @return
     */
    float getFloat(String key, float defaultValue);

    /**
     * 获取 int 值
     *
     * @param key
     * @param defaultValue
     * @return
     */
    int getInt(String key, int defaultValue);

    /**
     * 获取Long
     *
     * @param key
     * @param defaultValue
     * @return
     */
    long getLong(String key, long defaultValue);

    /**
     * 获取对象
     *
     * @param key
     * @param clazz
     * @param defaultValue
     * @return
     */
    <T extends Parcelable> T getParcelable(String key, Class<T> clazz, T defaultValue);

    /**
     * 获取String
     *
     * @param key
     * @param defaultValue
     * @return
     */
    String getString(String key, String defaultValue);

    /**
     * 移除指定 key, value
     *
     * @param key
     */
    void remove(String key);

    /**
     * 存储Boolean
     *
     * @param key
     * @param value
     * @return
     */
    boolean saveBoolean(String key, boolean value);

    /**
     * 存储byte数组
     *
     * @param key
     * @param value
     * @return
     */
    boolean saveBytes(String key, byte[] value);

    /**
     * 存储double
     *
     * @param key
     * @param value
     * @return
     */
    boolean saveDouble(String key, double value);

    /**
     * 存储Float类型数据
     *
     * @param key
     * @param value
     * @return
     */
    boolean saveFloat(String key, float value);

    /**
     * 存储int类型数据
     *
     * @param key
     * @param value
     * @return
     */
    boolean saveInt(String key, int value);

    /**
     * 存储long类型数据
     *
     * @param key
     * @param value
     * @return
     */
    boolean saveLong(String key, long value);

    /**
     * 存储对象
     *
     * @param key
     * @param value
     * @return
     */
    boolean saveParcelable(String key, Parcelable value);

    /**
     * 存储字符串
     *
     * @param key
     * @param value
     * @return
     */
    boolean saveString(String key, String value);
}
