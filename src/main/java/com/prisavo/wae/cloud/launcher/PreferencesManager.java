/*
 * Thin static wrappers over one private SharedPreferences file named by defaultName, read and
 * written per key. Each write opens an editor, stores one value and commits synchronously; reads
 * return the supplied default when the key is absent.
 */
package com.prisavo.wae.cloud.launcher;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
    /**
     * Changing this switches every helper to another file; values already written stay in the old
     * one.
     */
    public static String defaultName="waebo";
    /**
     * Private mode makes the file readable only by this app; the helpers below always pass
     * defaultName.
     */
    public static SharedPreferences getSharePreference(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void writeInteger(Context context, String key, int value){
        SharedPreferences tup = getSharePreference(context,defaultName);
        SharedPreferences.Editor editor= tup.edit();
        editor.putInt(key,value);
        // commit writes synchronously on the calling thread and its boolean result is not checked.
        editor.commit();
    }
    /**
     * Reading a key that was stored with another type, such as a string, throws ClassCastException
     * rather than returning the default.
     */
    public static int getInteger(Context context,String key,int defaultValue){
        SharedPreferences tup = getSharePreference(context, defaultName);
        return tup.getInt(key,defaultValue);
    }

    public static long getLong(Context context,String key,long defaultValue){
        SharedPreferences tup = getSharePreference(context, defaultName);
        return tup.getLong(key,defaultValue);
    }

    public static void writeLong(Context context, String key, long value){
        SharedPreferences tup = getSharePreference(context,defaultName);
        SharedPreferences.Editor editor= tup.edit();
        editor.putLong(key,value);
        editor.commit();
    }

    public static void writeString(Context context, String key, String value){
        SharedPreferences tup = getSharePreference(context,defaultName);
        SharedPreferences.Editor editor= tup.edit();
        editor.putString(key,value);
        editor.commit();
    }

    public static String getString(Context context,String key,String defaultValue){
        SharedPreferences tup = getSharePreference(context, defaultName);
        return tup.getString(key,defaultValue);
    }

}
