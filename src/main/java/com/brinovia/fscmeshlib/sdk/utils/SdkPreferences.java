package com.brinovia.fscmeshlib.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences: a getter with a default (a) and a setter (b) per value type.
 */
public class SdkPreferences {
    private final SharedPreferences preferences;

    private SdkPreferences(Context context) {
        preferences = context.getSharedPreferences("fmesh_sdk", Context.MODE_PRIVATE);
    }

    public static SdkPreferences a(Context context) {
        return new SdkPreferences(context);
    }

    public boolean a(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void b(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int a(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void b(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long a(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void b(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
