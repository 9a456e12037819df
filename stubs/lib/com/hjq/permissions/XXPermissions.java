/*
 * Stand-in for XXPermissions 26.x (com.hjq.permissions, JitPack only, not served here): checks
 * the platform's permission state, asks the platform for what is not granted (through a headless
 * fragment that receives the answer) and reports granted/denied to the callback.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.hjq.permissions.permission.base.IPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission requests: {@code XXPermissions.with(activity).permission(..).request(callback)}.
 */
public final class XXPermissions {

    private final FragmentActivity activity;
    private final List<IPermission> permissions = new ArrayList<>();

    private XXPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(FragmentActivity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(IPermission permission) {
        permissions.add(permission);
        return this;
    }

    public XXPermissions permissions(List<IPermission> permissions) {
        this.permissions.addAll(permissions);
        return this;
    }

    /**
     * Reports at once when everything is granted; otherwise asks the platform and reports the
     * state once it has answered.
     */
    public void request(OnPermissionCallback callback) {
        List<IPermission> asked = new ArrayList<>(permissions);
        if (isGrantedPermissions(activity, asked)) {
            report(activity, asked, callback);
            return;
        }
        activity.getSupportFragmentManager().beginTransaction()
                .add(new RequestFragment(asked, callback), null)
                .commitAllowingStateLoss();
    }

    public static boolean isGrantedPermission(Context context, IPermission permission) {
        // Compares the plain name on every Android version, so a permission newer than the device,
        // such as BLUETOOTH_SCAN below Android 12, is judged by the platform's answer alone; the
        // library itself checks such permissions through their older equivalents.
        return ContextCompat.checkSelfPermission(context, permission.getPermissionName())
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isGrantedPermissions(Context context, List<IPermission> permissions) {
        for (IPermission permission : permissions) {
            if (!isGrantedPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when one of the permissions is denied and the platform would no longer show its
     * rationale, i.e. the user chose "don't ask again".
     */
    public static boolean isDoNotAskAgainPermissions(Activity activity, List<IPermission> permissions) {
        for (IPermission permission : permissions) {
            if (!isGrantedPermission(activity, permission)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.getPermissionName())) {
                return true;
            }
        }
        return false;
    }

    private static void report(Context context, List<IPermission> asked, OnPermissionCallback callback) {
        List<IPermission> granted = new ArrayList<>();
        List<IPermission> denied = new ArrayList<>();
        for (IPermission permission : asked) {
            (isGrantedPermission(context, permission) ? granted : denied).add(permission);
        }
        callback.onResult(granted, denied);
    }

    /**
     * Headless fragment that asks the platform once and removes itself after the answer.
     */
    public static class RequestFragment extends Fragment {

        private List<IPermission> asked;
        private OnPermissionCallback callback;
        private final ActivityResultLauncher<String[]> launcher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), result -> onAnswer());

        /** Used by the platform on re-creation; such an instance only removes itself. */
        public RequestFragment() {
        }

        RequestFragment(List<IPermission> asked, OnPermissionCallback callback) {
            this.asked = asked;
            this.callback = callback;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (callback == null) {
                remove();
                return;
            }
            String[] names = new String[asked.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = asked.get(i).getPermissionName();
            }
            launcher.launch(names);
        }

        private void onAnswer() {
            if (callback != null) {
                report(requireContext(), asked, callback);
                callback = null;
            }
            remove();
        }

        private void remove() {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
