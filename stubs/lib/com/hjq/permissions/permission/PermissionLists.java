/*
 * Stand-in for XXPermissions 26.x (com.hjq.permissions, JitPack only, not served here): the
 * factory of the permissions the app asks for, each wrapping its plain manifest name.
 */
package com.hjq.permissions.permission;

import android.Manifest;

import com.hjq.permissions.permission.base.IPermission;

/**
 * The permissions the app uses.
 */
public final class PermissionLists {

    private PermissionLists() {
    }

    public static IPermission getBluetoothAdvertisePermission() {
        return of(Manifest.permission.BLUETOOTH_ADVERTISE);
    }

    public static IPermission getBluetoothConnectPermission() {
        return of(Manifest.permission.BLUETOOTH_CONNECT);
    }

    public static IPermission getBluetoothScanPermission() {
        return of(Manifest.permission.BLUETOOTH_SCAN);
    }

    public static IPermission getAccessFineLocationPermission() {
        return of(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static IPermission getCameraPermission() {
        return of(Manifest.permission.CAMERA);
    }

    public static IPermission getReadExternalStoragePermission() {
        return of(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static IPermission of(String name) {
        return new IPermission() {
            @Override
            public String getPermissionName() {
                return name;
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
