// Stand-in for TedPermission 2.x (only 3.x is served, which lacks this API): checks the permissions and reports granted, or denied once check() has returned, as after a dialog.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class TedPermission {
    private final Context context;
    private PermissionListener listener;
    private String[] permissions = new String[0];

    private TedPermission(Context context) {
        this.context = context;
    }

    public static TedPermission with(Context context) {
        return new TedPermission(context);
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setRationaleTitle(String text) {
        return this;
    }

    public TedPermission setRationaleMessage(String text) {
        return this;
    }

    public TedPermission setDeniedTitle(String text) {
        return this;
    }

    public TedPermission setDeniedMessage(String text) {
        return this;
    }

    public TedPermission setGotoSettingButtonText(String text) {
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Only checks current grants and never asks the user, so denied permissions stay denied;
     * TedPermission requests them with its rationale dialog first.
     */
    public void check() {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) denied.add(permission);
        }
        if (denied.isEmpty()) listener.onPermissionGranted(); else new Handler(Looper.getMainLooper()).post(() -> listener.onPermissionDenied(denied));
    }
}
