/*
 * Converts between JSON text and objects with one shared Gson on default settings, which leave
 * null fields out of toJson output.
 */
package cn.bmob.minisdk.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Gson mapping between JSON text and objects.
 */
public class JsonMapper {
	private static final Gson GSON = new GsonBuilder().create();

	public static <T> T fromJson(String json, Class<T> cls) {
		return GSON.fromJson(json, cls);
	}

	public static String toJson(Object object) {
		return GSON.toJson(object);
	}
}
