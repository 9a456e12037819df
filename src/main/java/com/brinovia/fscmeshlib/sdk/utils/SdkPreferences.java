/*
 * Typed access to the SDK's private "fmesh_sdk" preferences file. The Java type of the default or
 * value picks the overload.
 */
package com.brinovia.fscmeshlib.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences: a getter with a default and a setter per value type.
 */
public class SdkPreferences {
    private final SharedPreferences preferences;

    private SdkPreferences(Context context) {
        preferences = context.getSharedPreferences("fmesh_sdk", Context.MODE_PRIVATE);
    }

    public static SdkPreferences from(Context context) {
        // Each call builds a new wrapper, but all of them share the same underlying preferences
        // file.
        return new SdkPreferences(context);
    }

    public boolean get(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void put(String key, boolean value) {
        // apply() saves in the background, and a get right after it already sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * A key written with put(key, 5) must be read with get(key, 0), not get(key, 0L). The literals
     * pick the int and long versions, and reading a key as the wrong type throws
     * ClassCastException.
     */
    public int get(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void put(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long get(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void put(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
