/*
 * Wraps SharedPreferences with typed get, put and remove calls on a named file, plus shortcuts
 * that use one fixed default file. Reads dispatch on the runtime type of the default value, and
 * writes dispatch on the runtime type of the value, covering String, Integer, Boolean, Float, Long
 * and Set. Every write and removal is committed synchronously before the method returns.
 */
package com.jalvozo.xunyu.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PreferenceUtils {

    private static final String SP_NAME = "com.baidu.duer.superapp";

    public static <T> T getPreference(Context context, String key, T defaultValue) {
        return getPreferenceFromFile(context, SP_NAME, key, defaultValue);
    }

    public static <T> T getPreferenceFromFile(Context context, String spFileName, String key, T defaultValue) {//得到保存数据的文件
        // A null context yields null rather than the default.
        if (context == null) {
            return null;
        }

        SharedPreferences sp = context.getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        T ret = defaultValue;

        // The default's class picks the getter, so it must match what was stored: a default of 0
        // reads with getInt, and a key stored as a Long would make that getter throw
        // ClassCastException. A null or unsupported default skips every branch and is returned
        // unchanged.
        if (defaultValue instanceof String) {
            ret = (T) sp.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            ret = (T) Integer.valueOf(sp.getInt(key, (int) defaultValue));
        } else if (defaultValue instanceof Boolean) {
            ret = (T) Boolean.valueOf(sp.getBoolean(key, (boolean) defaultValue));
        } else if (defaultValue instanceof Float) {
            ret = (T) Float.valueOf(sp.getFloat(key, (float) defaultValue));
        } else if (defaultValue instanceof Long) {
            ret = (T) Long.valueOf(sp.getLong(key, (long) defaultValue));
        } else if (defaultValue instanceof Set) {
            ret = (T) sp.getStringSet(key, (Set<String>) defaultValue);
        }

        return ret;
    }

    public static void putPreference(Context context, String key, Object object) {
        putPreferenceToFile(context, SP_NAME, key, object);
    }

    public static void putPreferenceToFile(Context context, String spFileName, String key,
                                           Object object) {
        SharedPreferences.Editor spEditor =
                context.getSharedPreferences(spFileName, Context.MODE_PRIVATE).edit();

        // Null is stored as an empty string, and any type not listed below is stored as its
        // toString() text, so it reads back only as a String.
        if (null == object) {
            spEditor.putString(key, "");
        } else if (object instanceof String) {
            spEditor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            spEditor.putInt(key, (int) object);
        } else if (object instanceof Boolean) {
            spEditor.putBoolean(key, (boolean) object);
        } else if (object instanceof Float) {
            spEditor.putFloat(key, (float) object);
        } else if (object instanceof Long) {
            spEditor.putLong(key, (long) object);
        } else if (object instanceof Set) {
            spEditor.putStringSet(key, (Set<String>) object);
        } else {
            spEditor.putString(key, object.toString());
        }
        commitEditor(spEditor);
    }

    /**
     * commit() writes to disk on the calling thread and blocks until it is done.
     */
    private static void commitEditor(SharedPreferences.Editor editor) {//提交
        editor.commit();
    }

    public static void removePreference(Context context, String key) {
        removePreferenceFromFile(context, SP_NAME, key);
    }

    public static void removePreferenceFromFile(Context context, String spFileName, String key) {
        SharedPreferences.Editor spEditor =
                context.getSharedPreferences(spFileName, Context.MODE_PRIVATE).edit();
        spEditor.remove(key);
        commitEditor(spEditor);
    }

}
