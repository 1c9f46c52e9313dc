package com.dalretec.miaodou.sdk.common.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 把对象的公有字段转为JSON
 */
public class JSONHelper {

	public static String toJSON(Object obj) {
		JSONObject json = new JSONObject();
		try {
			for (Field field : obj.getClass().getFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					json.put(field.getName(), field.get(obj));
				}
			}
		} catch (IllegalAccessException | JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
