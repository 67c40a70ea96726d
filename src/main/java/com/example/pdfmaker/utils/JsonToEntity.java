/*
 * Fills the public fields of a new entity instance by reflection from a JSONObject, matching field
 * names to JSON keys, and builds JSON text back from public fields. Fields whose name starts with
 * "array" are filled from a JSON array of objects, each turned into an instance of a class given
 * by name. jsonToArrayEntity runs the single-object conversion over each array element. A failure
 * in creating or filling an entity yields null, while a single field whose value has the wrong
 * type is skipped and keeps its default.
 */
package com.example.pdfmaker.utils;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonToEntity {

	/**
	 * JSON转实体
	 *
	 * @param result
	 *            接口返回的json,result json可以直接转为对应的entity实体
	 * @param cls
	 *            实体类
	 */
	public static <E> E jsonToEntity(JSONObject result, Class<E> cls) {
		return jsonToEntity(result, cls, "");
	}

	/**
	 * JSON转实体
	 *
	 * @param szArrayName
	 *            数组元素类的完整类名,为空时不解析数组字段
	 */
	public static <E> E jsonToEntity(JSONObject result, Class<E> cls, String szArrayName) {

		try {
			// cls needs an accessible no-argument constructor; otherwise the exception is caught
			// below and null is returned.
			E entity = cls.newInstance();
			// getFields returns only public fields, including inherited ones.
			Field[] fields = entity.getClass().getFields();
			Field[] arrayFields = null;
			Class<?> subCls = null;
			if (!TextUtils.isEmpty(szArrayName)) {
				// szArrayName must be a fully qualified class name. Element objects are filled
				// from its public, non-final declared fields, and each such field name must also
				// be a JSON key.
				subCls = Class.forName(szArrayName);
				if (subCls != null)
					arrayFields = subCls.getDeclaredFields();
			}
			for (int i = 0; i < fields.length; i++) {
				Field f = fields[i];
				String name = f.getName();
				if (name.startsWith("array")) {
					// 解析数组的字段:字段名称前面加前缀array
					// 例如json里面叫:msgList,对应的字段名称就是:arraymsgList
					if (subCls == null)
						continue;
					// The prefix is removed to get the key, e.g. field "arraymsgList" reads key
					// "msgList"; a missing or non-array key leaves the field unset.
					JSONArray jsonarr = result.optJSONArray(name.replace("array", ""));
					if (jsonarr == null)
						continue;
					ArrayList<Object> listSubCls = new ArrayList<Object>();
					for (int j = 0; j < jsonarr.length(); j++) {
						JSONObject jsonObj = jsonarr.optJSONObject(j);
						Object objectTemp = subCls.newInstance();
						// Each element field is read with get, which throws JSONException for a
						// missing key, and the outer catch then makes the whole call return null.
						for (int k = 0; k < arrayFields.length; k++) {
							Field fSub = arrayFields[k];
							int modSub = fSub.getModifiers();
							if (!Modifier.isPublic(modSub) || Modifier.isFinal(modSub))
								continue;
							String nameSub = fSub.getName();
							fSub.set(objectTemp, jsonObj.get(nameSub));
						}
						listSubCls.add(objectTemp);
						try {
							// The same list is stored after every element, so when the loop ends
							// the field holds all elements; an empty array never sets the field.
							f.set(entity, listSubCls);
						} catch (Exception e3) {
						}
					}
				} else {
					// 非数组的对象
					Object obj = result.opt(name);
					try {
						// opt gives null for a missing key; a value whose type does not fit the
						// field, e.g. a JSON number into a String field, throws and is ignored
						// here.
						f.set(entity, obj);
					} catch (Exception e3) {
					}
				}
			}
			return entity;
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return null;
	}

	/**
	 * JSON数组转实体对象,返回实体对象数组
	 *
	 * @param array
	 *            数组
	 * @param cls
	 *            实体类
	 */
	public static <E> ArrayList<E> jsonToArrayEntity(JSONArray array, Class<E> cls) {
		if (array == null)
			return null;
		ArrayList<E> listSubCls = new ArrayList<E>();
		for (int i = 0; i < array.length(); i++) {
			// Elements that fail to convert come back as null and are dropped, so the result can
			// be shorter than the array.
			Object object = jsonToEntity(array.optJSONObject(i), cls);
			if (object != null)
				listSubCls.add((E) object);
		}
		return listSubCls;
	}

	/**
	 * 实体转JSON,只处理public字段
	 *
	 * @param entity
	 *            实体类
	 */
	public static <T> String entityToJson(T entity) {
		String szJsonString = "{";
		// entity must not be null; this call comes before the try, so a null entity throws to the
		// caller.
		Field[] fields = entity.getClass().getFields();
		try {

			for (Field field : fields) {
				// 字段值
				Object objectArray = field.get(entity);
				// Fields holding null are left out of the output entirely.
				if ((objectArray != null)) {
					// 过滤类自带的序列号字段
					if (field.getName().equals("serialVersionUID") == false) {

						// Integer 字段输出为数字 {A:1,B:1},其余字段输出为字符串 {A:"1",B:"1"}
						if (objectArray instanceof Integer) {
							// Example: public fields id=5 and name="a" give {"id":5,"name":"a"}; a
							// Long or Boolean is written quoted, e.g. "7". Field order follows
							// getFields, which has no fixed order.
							szJsonString += String.format("\"%s\":%d,", field.getName(), getSafeInt(field.get(entity)));
						} else {
							szJsonString += String.format("\"%s\":%s,", field.getName(),
									JSONObject.quote(getSafeString(field.get(entity))));
						}
					}
				}
			}
			//去掉最后的“,”
			if (szJsonString.endsWith(",")) {
				// Drops the trailing comma; when no field is written the result is "{}".
				szJsonString = szJsonString.substring(0, szJsonString.length() - 1);
			}
			szJsonString += "}";
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return szJsonString;
	}

	private static int getSafeInt(Object object) {
		if (object != null) {
			return Integer.parseInt(object.toString());
		} else {
			return 0;
		}
	}

	private static String getSafeString(Object object) {
		if (object != null) {
			return object.toString();
		}
		else {
			return "";
		}
	}

}
