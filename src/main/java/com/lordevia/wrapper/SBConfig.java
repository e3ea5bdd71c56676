/*
 * Reads the SonicboomApiKey meta-data entry from this app's manifest, turning any value type into
 * a string. It returns an empty string when the entry, the meta-data bundle or the package lookup
 * is missing.
 */
package com.lordevia.wrapper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class SBConfig {

    private final Context context;

    public SBConfig(Context context) {
        this.context = context;
    }

    public String getApiKey() {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                Object value = ai.metaData.get("SonicboomApiKey");
                if (value != null) {
                    return value.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
