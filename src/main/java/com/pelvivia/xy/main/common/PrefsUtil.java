package com.pelvivia.xy.main.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to one private preferences file named "config". Whichever call comes first opens
 * it with its own context, and later calls reuse that instance and ignore their contexts.
 */
public class PrefsUtil {
	private static String TAG = "ag";
    private static final String PREFS_NAME = "config";  // 配置文件名字
    /**
     * Cached on first use by any method and never reset.
     */
    private static SharedPreferences prefs;  // 配置文件

    /**
     * 存放布尔值
     * @param key 关键字
     * @param value 存放的布尔值
     */
    public static void putBoolean2(Context cx, String key, boolean value) {
        if (prefs == null) {
        	prefs = cx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        // commit() writes synchronously, so the calling thread blocks until the write to disk
        // finishes.
        prefs.edit().putBoolean(key, value).commit();
    }

    /**
     * 
     * 存放字符串
     * @param key 关键字
     * @param value 存放的字符串
     */
    public static void putString2(Context cx,String key, String value) {
    	if (prefs == null) {
    		prefs = cx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    	prefs.edit().putString(key, value).commit();
    }
    /**
     * 
     * 清除全部字段
     */
    public static void clearAll(Context cx){
    	if (prefs == null) {
    		prefs = cx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    	// Removes every key in the file, not only the keys written through this class.
    	prefs.edit().clear().commit();
    }
    /**
     * 存放long值
     * @param key  关键字
     * @param value  存放的long值
     */
    public static void putLong2(Context cx,String key, long value) {
    	if (prefs == null) {
    		prefs = cx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    	prefs.edit().putLong(key, value).commit();
    }
    
    /**
     * 存放int值
     * @param key  关键字
     * @param value  存放的int值
     */
    public static void putInt2(Context cx,String key, int value) {
    	if (prefs == null) {
    		prefs = cx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    	prefs.edit().putInt(key, value).commit();
    }

	/**
	 * 存放float值
	 * @param key  关键字
	 * @param value  存放的浮点数值
	 */
	public static void putFloat2(Context cx,String key, float value) {
		if (prefs == null) {
			prefs = cx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
		prefs.edit().putFloat(key, value).commit();
	}

    /**
     * 获取字符串
     * @param key 关键字
     * @param defaultValue 默认值
     * @return 返回存取的字符串
     */
    public static String getString(Context cx,String key, String defaultValue) {
    	if (prefs == null) {
    		prefs = cx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    	// defaultValue is returned when the key is absent. A key stored with a different type
    	// throws ClassCastException.
    	return prefs.getString(key, defaultValue);
    }
    
    /**
     * 取出int值
     * @param key 关键字
     * @param defaultValue 默认值
     * @return 返回存取的int值
     */
    public static int getInt(Context cx,String key, int defaultValue) {
    	if (prefs == null) {
    		prefs = cx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    	return prefs.getInt(key, defaultValue);
    }

    /**
	 * 取出long值
	 * @param key 关键字
	 * @param defaultValue 默认值
	 * @return 返回存取的long值
	 */
    public static long getLong(Context cx, String key, long defaultValue) {
    	if (prefs == null) {
    		prefs = cx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    	return prefs.getLong(key, defaultValue);
    }

	/**
	 * 取出float值
	 * @param key 关键字
	 * @param defaultValue 默认值
	 * @return 返回存取的float值
	 */
	public static float getFloat(Context cx,String key, float defaultValue) {
		if (prefs == null) {
			prefs = cx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
		return prefs.getFloat(key, defaultValue);
	}

    /**
     * 取出布尔值
     * @param key 关键字
     * @param defaultValue 默认值
     * @return 返回存储的布尔值
     */
    public static boolean getBoolean(Context cx,String key, boolean defaultValue) {
    	if (prefs == null) {
    		prefs = cx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return prefs.getBoolean(key, defaultValue);
    }
}
