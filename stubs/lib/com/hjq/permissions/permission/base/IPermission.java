/*
 * Stand-in for XXPermissions 26.x (com.hjq.permissions, JitPack only, not served here): the
 * permission object the requests and checks take.
 */
package com.hjq.permissions.permission.base;

/**
 * One runtime permission, named as in the manifest.
 */
public interface IPermission {

    /** The manifest name, e.g. {@code android.permission.CAMERA}. */
    String getPermissionName();
}
