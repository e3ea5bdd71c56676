package com.lordevia.wrapper;

import com.sb.sonicboomlibrary.BuildConfig;

import java.io.Serializable;

public class SBVersion implements Serializable {
    String force_update;
    String latest_version;
    String supported_versions;

    public SBVersion(String force_update, String latest_version, String supported_versions) {
        this.force_update = force_update;
        this.latest_version = latest_version;
        this.supported_versions = supported_versions;
    }

    public String getSupported_versions() {
        return supported_versions;
    }

    public void setSupported_versions(String supported_versions) {
        this.supported_versions = supported_versions;
    }

    public SBVersion(String force_update, String latest_version) {
        this.force_update = force_update;
        this.latest_version = latest_version;
    }

    /**
     * Supported when force_update is exactly "no". Otherwise supported_versions must list this build's
     * version code as an exact entry: "21590;21595" passes, while "21595 " with a trailing space does not,
     * and neither does a missing list.
     */
    public boolean isVersionSupported(){

        if(force_update.equals("no")){
            return true;
        }

        if(supported_versions == null){
            return false;
        }

        String[] arr = supported_versions.split(";");

        // Compares against this build's version code
        for(int i=0;i<arr.length;i++){

            if(arr[i].equals(String.valueOf(BuildConfig.VERSION_CODE))){
                return true;
            }
        }

        return false;
    }

    public String getForce_update() {
        return force_update;
    }

    public void setForce_update(String force_update) {
        this.force_update = force_update;
    }

    public String getLatest_version() {
        return latest_version;
    }

    public void setLatest_version(String latest_version) {
        this.latest_version = latest_version;
    }

    public SBVersion() {
    }
}
