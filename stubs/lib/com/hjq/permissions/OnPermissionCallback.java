/*
 * Stand-in for XXPermissions 26.x (com.hjq.permissions, JitPack only, not served here): the result
 * of a request.
 */
package com.hjq.permissions;

import com.hjq.permissions.permission.base.IPermission;

import java.util.List;

/**
 * Told once per request which of the asked permissions are granted and which are denied.
 */
public interface OnPermissionCallback {

    void onResult(List<IPermission> grantedList, List<IPermission> deniedList);
}
