package com.jalmetec.sso.client.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON工具(org.json)
 */
public class JsonHelper {

	/**
	 * Map或JavaBean转JSON对象
	 */
	public static JSONObject toJSON(Object obj) {
		if (obj instanceof Map) {
			// Map entries become JSON keys directly; other objects go through their bean getters.
			return new JSONObject((Map<?, ?>) obj);
		}
		return new JSONObject(obj);
	}

	/**
	 * JSON文本按键名填入bean的字段;嵌套对象或数组以其JSON文本填入
	 * 
	 * @param ignoreCase 键名是否忽略大小写
	 */
	public static void toJavaBean(Object bean, String json, boolean ignoreCase) throws ParseException, JSONException {
		// String.valueOf turns null into "null", which JSONObject rejects with JSONException.
		JSONObject jsonObject = new JSONObject(String.valueOf(json));
		// Walks superclasses, so inherited private fields are filled too; same-named fields at
		// each level all get the value.
		for (Class<?> c = bean.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				for (String key : jsonObject.keySet()) {
					// With ignoreCase, keys differing only in case all apply and the last one
					// visited wins.
					if (ignoreCase ? key.equalsIgnoreCase(field.getName()) : key.equals(field.getName())) {
						setField(bean, field, jsonObject, key);
					}
				}
			}
		}
	}

	private static void setField(Object bean, Field field, JSONObject jsonObject, String key) throws JSONException {
		Class<?> type = field.getType();
		Object value;
		// JSON null clears object fields but leaves primitive fields unchanged.
		if (jsonObject.isNull(key)) {
			value = null;
		} else if (type == boolean.class || type == Boolean.class) {
			value = jsonObject.getBoolean(key);
		} else if (type == int.class || type == Integer.class) {
			value = jsonObject.getInt(key);
		} else if (type == long.class || type == Long.class) {
			value = jsonObject.getLong(key);
		} else {
			// Every other field type gets a String, so a non-String field makes field.set throw
			// IllegalArgumentException.
			value = jsonObject.get(key).toString();
		}
		if (value == null && type.isPrimitive()) {
			return;
		}
		try {
			field.setAccessible(true);
			field.set(bean, value);
		} catch (IllegalAccessException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * JSON对象文本转Map,各值均为文本
	 */
	public static Map<String, Object> toMap(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(String.valueOf(json));
		Map<String, Object> map = new HashMap<String, Object>();
		for (String key : jsonObject.keySet()) {
			// Nested objects and arrays become their JSON text.
			map.put(key, jsonObject.get(key).toString());
		}
		return map;
	}
}
