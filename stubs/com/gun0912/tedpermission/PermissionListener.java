// Stand-in for TedPermission 2.x (only 3.x is served, which lacks this API): the result listener.
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
