package com.brinovia.feasyhome.utils

import android.content.Context
import android.content.SharedPreferences
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat

/** The app's settings file; both forms of getBool/putBool read and write it. */
private const val PREFERENCES = "feasyhome_settings"

private fun preferences(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

fun getBool(context: Context, key: String, def: Boolean): Boolean =
    preferences(context).getBoolean(key, def)

fun putBool(context: Context, key: String, value: Boolean) {
    // apply writes to disk in the background; getBool in this process sees the new value at once.
    preferences(context).edit().putBoolean(key, value).apply()
}

/**
 * The extension compiles to the same JVM signature as the top-level getBool(Context, String,
 * boolean), so it needs its own JVM name.
 */
@JvmName("getBoolOf")
fun Context.getBool(key: String, def: Boolean): Boolean = getBool(this, key, def)

@JvmName("putBoolOf")
fun Context.putBool(key: String, value: Boolean) = putBool(this, key, value)

/** Whether location services are switched on (BLE scans find nothing without them on many phones). */
fun isLocationEnabled(context: Context): Boolean {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return LocationManagerCompat.isLocationEnabled(manager)
}
