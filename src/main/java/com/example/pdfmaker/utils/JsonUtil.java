/*
 * Converts between JSON text, org.json trees and nested HashMap/ArrayList structures, and wraps a
 * shared Gson instance for bean conversion. Going out, fromHashMap walks a map recursively,
 * turning nested HashMaps into JSONObjects and ArrayLists into JSONArrays. Coming in, the
 * parseJson methods read the top level themselves and hand nested objects to getMapFromJsonObject,
 * which stores scalars as strings and arrays as lists of strings or of maps. Errors are not thrown
 * to the caller: each method logs through Logger when debugging is on and returns what it has
 * built so far, an empty result, or null in the case of objectFromJson.
 */
package com.example.pdfmaker.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaBean-JSON工具类
 *
 */
public class JsonUtil {

    /**
     * Shared by jsonFromObject, objectFromJson and readJsonArray, so all of them use the default
     * Gson settings.
     */
    public static Gson gson = new Gson();

    /**
     * Mutually recursive with getJSONObject; any element that is neither HashMap nor ArrayList is
     * put into the array as is.
     */
    private static JSONArray getJSONArray(ArrayList<Object> arrayList) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object obj : arrayList) {
            if (obj instanceof HashMap) {
                obj = getJSONObject((HashMap<String, Object>) obj);
            } else if (obj instanceof ArrayList) {
                obj = getJSONArray((ArrayList<Object>) obj);
            }
            array.put(obj);
        }

        return array;
    }

    private static JSONObject getJSONObject(HashMap<String, Object> map) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Only HashMap and ArrayList are converted; other Map or List types are stored
            // unchanged.
            if (value instanceof HashMap) {
                value = getJSONObject((HashMap<String, Object>) value);
            } else if (value instanceof ArrayList) {
                value = getJSONArray((ArrayList<Object>) value);
            }
            jsonObject.put(key, value);
        }

        return jsonObject;
    }

    /**
     * Returns "" if conversion fails, e.g. when put rejects a Double NaN value.
     */
    public static String fromHashMap(HashMap<String, Object> map) {
        String jsonStr = "";
        try {
            JSONObject jsonObject = getJSONObject(map);
            jsonStr = jsonObject.toString();
        } catch (Throwable e) {
            if (Logger.isDebug) {
                Logger.e("Exception:" + e.getMessage());
            }
        }

        return jsonStr;
    }

    /**
     * Scalars are stored as strings, for example 3 becomes "3" and true becomes "true". Any other
     * value, including JSONObject.NULL, is stored as "".
     */
    public static HashMap<String, Object> getMapFromJsonObject(JSONObject jsonObject) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keyIter = jsonObject.keys();
        String key;
        Object value;

        while (keyIter.hasNext()) {
            key = keyIter.next();
            try {
                // A JSONException for one key is caught below, so the loop continues with the next
                // key.
                value = jsonObject.get(key);
                if ((value instanceof String) || (value instanceof Integer) || (value instanceof Long) || (value instanceof Double) || (value instanceof Boolean)) {
                    map.put(key, value.toString());
                } else if (value instanceof JSONObject) {
                    map.put(key, JsonUtil.getMapFromJsonObject((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;

                    ArrayList<String> stringList = new ArrayList<String>();
                    ArrayList<HashMap<String, Object>> objList = new ArrayList<HashMap<String, Object>>();
                    int length = array.length();
                    boolean flag;
                    // flag ends up describing only the last element: an object in last place gives
                    // the map list, anything else in last place gives the string list. Example:
                    // ["x", {"a":1}] stores one map and drops "x", while [{"a":1}, "x"] stores
                    // ["x"].
                    if (length > 0) {
                        flag = true;
                        for (int i = 0; i < length; i++) {
                            if (array.get(i) instanceof JSONObject) {
                                objList.add(JsonUtil.getMapFromJsonObject(array.getJSONObject(i)));
                                flag = false;
                            } else  {
                                // Non-object elements, including nested arrays, are stored as
                                // their text, e.g. 3 becomes "3".
                                stringList.add("" + array.get(i));
                                flag = true;
                            }
                        }
                    } else {
                        // An empty array maps to an empty list of strings.
                        flag = true;
                    }

                    if (flag) {
                        map.put(key, stringList);
                    } else {
                        map.put(key, objList);
                    }
                } else {
                    map.put(key, "");
                }

            } catch (JSONException e) {
                if (Logger.isDebug) {
                    Logger.e("Exception:" + e.getMessage());
                }
            }
        }

        return map;
    }

    /**
     * Returns "" if Gson fails.
     */
    public static String jsonFromObject(Object obj) {
        String json = "";
        try {
            json = gson.toJson(obj);
        } catch (Exception ex) {
            if (Logger.isDebug) {
                Logger.e("Exception：" + ex.getMessage());
            }
        }

        return json;
    }

    /**
     * Returns null for empty input or when Gson cannot parse the text into cls.
     */
    public static <T> T objectFromJson(String json, Class<T> cls) {
        T object = null;

        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            object = gson.fromJson(json, cls);
        } catch (Exception ex) {
            if (Logger.isDebug) {
                Logger.e("Exception：" + ex.getMessage());
            }
        }

        return object;
    }

    /**
     * 解析最深层为最终的<br>
     * 1.String 直接用String字段类型接<br>
     *
     */
    public static HashMap<String, Object> parseJsonFinal(String szJsonString) {

        // Empty input, as judged by StringUtils.isEmpty, gives an empty map rather than a parse
        // error.
        if (StringUtils.isEmpty(szJsonString)) {
            return new HashMap<String, Object>();
        }

        HashMap<String, Object> map = new HashMap<String, Object>();
        try {

            // Invalid JSON throws here, and the catch below returns the still-empty map.
            JSONObject json = new JSONObject(szJsonString);
            Iterator<String> keyIter = json.keys();
            String key;
            Object value;
            while (keyIter.hasNext()) {
                key = keyIter.next();
                value = json.get(key);

                if ((value instanceof String) || (value instanceof Integer) || (value instanceof Long) || (value instanceof Double) || (value instanceof Boolean)) {
                    // 可以直接赋值
                    map.put(key, value.toString());
                } else if (value instanceof JSONArray) {

                    JSONArray array = (JSONArray) value;

                    ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                    ArrayList<String> stringList = new ArrayList<String>();
                    int length = array.length();
                    if (length > 0) {
                        for (int i = 0; i < length; i++) {
                            // Object elements become maps; other elements are kept as text, and
                            // any such element makes the key map to the list of strings.
                            if (array.get(i) instanceof JSONObject) {
                                list.add(JsonUtil.getMapFromJsonObject(array.getJSONObject(i)));
                            } else {
                                stringList.add("" + array.get(i));
                            }
                        }
                    }
                    // Example: [{"a":1},"x"] stores ["x"], [{"a":1},{"b":2}] stores two maps, and
                    // [] stores an empty map list. At this top level one non-object element is
                    // enough, whereas nested arrays follow the last-element rule in
                    // getMapFromJsonObject.
                    if (stringList.isEmpty()) {
                        map.put(key, list);
                    } else {
                        map.put(key, stringList);
                    }
                } else if (value instanceof JSONObject) {

                    map.put(key, JsonUtil.getMapFromJsonObject((JSONObject) value));
                } else if (value instanceof Object[]) {
                    // Object[] 数组
                } else {
                    map.put(key, "");
                }
            }
        } catch (JSONException e) {
            if (Logger.isDebug) {
                Logger.e("Exception：" + e.getMessage());
            }
        }

        return map;
    }

    /**
     * JSONArray
     *
     */
    public static ArrayList<HashMap<String, Object>> parseJsonFinal2(String szJsonString) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        try {

            // Every element must be a JSON object; a non-object element makes getJSONObject throw,
            // and the list keeps only the elements before it.
            JSONArray array = new JSONArray(szJsonString);
            int length = array.length();
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    list.add(JsonUtil.getMapFromJsonObject(array.getJSONObject(i)));
                }
            }// if (length > 0)
        } catch (JSONException e) {
            if (Logger.isDebug) {
                Logger.e(e.getMessage());
            }
        }

        return list;
    }

    /**
     * // 解析最深层为最终的<br>
     * // 1.String 直接用String字段类型接<br>
     * // 2.List集合直接用List接
     *
     */
    public static HashMap<String, Object> parseJsonFinal3(String szJsonString) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject json = new JSONObject(szJsonString);
            Iterator<String> keyIter = json.keys();
            String key;
            Object value;
            while (keyIter.hasNext()) {
                key = keyIter.next();
                value = json.get(key);

                // Long is not in this list, so a number outside int range, such as 5000000000,
                // falls to the else branch and is stored as "".
                if ((value instanceof String) || (value instanceof Integer) || (value instanceof Double) || (value instanceof Boolean)) {
                    // 可以直接赋值
                    map.put(key, value.toString());
                } else if (value instanceof JSONArray) {

                    JSONArray array = (JSONArray) value;

                    List<String> list = new ArrayList<String>();
                    int length = array.length();
                    if (length > 0) {
                        for (int i = 0; i < length; i++) {
                            // Each element is taken with getString whatever its JSON type; nested
                            // objects are not turned into maps here.
                            list.add(array.getString(i));
                        }
                    }
                    map.put(key, list);
                } else if (value instanceof JSONObject) {

                    map.put(key, JsonUtil.getMapFromJsonObject((JSONObject) value));
                } else if (value instanceof Object[]) {
                    // Object[] 数组
                } else {
                    map.put(key, "");
                }
            }
        } catch (JSONException ex) {
            if (Logger.isDebug) {
                Logger.e("Exception：" + ex.getMessage());
            }
        }
        return map;
    }

    public static HashMap<String, String> parseJsonOnlyString(String szJsonString) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(szJsonString);
            Iterator<String> keyIter = json.keys();
            String key;
            while (keyIter.hasNext()) {
                key = keyIter.next();
                // Every value is read with getString; a JSONException ends the loop, leaving only
                // the keys read so far.
                map.put(key, json.getString(key));
            }
        } catch (JSONException ex) {
            if (Logger.isDebug) {
                Logger.e("Exception：" + ex.getMessage());
            }
        }

        return map;
    }

    public static <T> ArrayList<T> readJsonArray(String array, Class<T> type) {
        if (TextUtils.isEmpty(array)) {
            // Empty input gives an empty list, not null.
            return new ArrayList<T>();
        }
        ArrayList<T> places = new ArrayList<T>();
        try {
            // The text must be a JSON array; elements are converted one by one, so a failure keeps
            // the elements converted before it.
            JsonArray jsonArray = new JsonParser().parse(array).getAsJsonArray();
            for (JsonElement elem : jsonArray) {
                places.add(gson.fromJson(elem, type));
            }

        } catch (Exception e) {
            if (Logger.isDebug) {
                Logger.e(e.getMessage());
            }
        }
        return places;
    }
}
