/*
 * Holds per-app settings stored in Firebase Realtime Database under sb_api_key/<apiKey> and
 * delivers them to a ConfigListener. init makes sure the shared database exists, then registers a
 * one-time read that reports through onConfigLoaded and a lasting listener that reports later
 * edits through onConfigChanged. Both callbacks receive a new SBRemoteConfig built from the
 * snapshot by getValue, not the instance init was called on.
 */
package com.lordevia.wrapper;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lordevia.api.receiver.SBAPIReceiverService;

public class SBRemoteConfig {

    String companyId = "";
    String appId = "";
    String typeCode = "";
    int notificationInterval = 5000;
    boolean isGeofencing = false;
    boolean isNotifyMessageReceived = false;
    boolean isValidateConstraint = false;

    int partnerId;
    int receiveType;
    int sendType;

    ConfigListener configListener;
    /**
     * Static, so calling init on any instance restarts the 60 s quiet window for every change
     * listener registered before.
     */
    static long lastConfigUpdate = 0;


    public SBRemoteConfig(String companyId, String appId, String typeCode, int notificationInterval, int partnerId, int receiveType, int sendType, boolean isGeofencing, boolean isNotifyMessageReceived, boolean isValidateConstraint, ConfigListener configListener) {
        this.companyId = companyId;
        this.appId = appId;
        this.typeCode = typeCode;
        this.notificationInterval = notificationInterval;
        this.partnerId = partnerId;
        this.receiveType = receiveType;
        this.sendType = sendType;
        this.isGeofencing = isGeofencing;
        this.isNotifyMessageReceived = isNotifyMessageReceived;
        this.isValidateConstraint = isValidateConstraint;
        this.configListener = configListener;
    }

    /**
     * Joins the API key from SBConfig with typeCode, with no separator: key "K" and typeCode "T1"
     * give "KT1".
     */
    public String getInitCode(Context context) {
        SBConfig config = new SBConfig(context);
        return config.getApiKey() + typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public int getReceiveType() {
        return receiveType;
    }

    public void setReceiveType(int receiveType) {
        this.receiveType = receiveType;
    }

    public int getSendType() {
        return sendType;
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }

    public ConfigListener getConfigListener() {
        return configListener;
    }

    public void setConfigListener(ConfigListener configListener) {
        this.configListener = configListener;
    }

    public int getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(int partnerId) {
        this.partnerId = partnerId;
    }

    /**
     * Callbacks for the two outcomes of init: the first load, and later edits after the quiet
     * window.
     */
    public interface ConfigListener {
        void onConfigLoaded(SBRemoteConfig sbRemoteConfig);

        void onConfigChanged(SBRemoteConfig sbRemoteConfig);
    }

    private SBRemoteConfig() {

    }

    public SBRemoteConfig(ConfigListener configListener) {
        this.configListener = configListener;
    }

    /**
     * Returns true as soon as both listeners are registered; the configuration itself arrives
     * later through the listener. false means a step of the setup threw.
     */
    public boolean init(Context context) {
        lastConfigUpdate = System.currentTimeMillis();

        try {
            if(SBAPIReceiverService.firebaseDatabase == null){
                SBAPIReceiverService.initRtdb(context);
            }

            FirebaseDatabase mFirebaseDatabase = SBAPIReceiverService.firebaseDatabase;

            DatabaseReference myRef = mFirebaseDatabase.getReference("sb_api_key");

            // keepSynced is set on sb_api_key itself, so the local copy of every entry under it is
            // kept current, not just this app's.
            myRef.keepSynced(true);

            SBConfig config = new SBConfig(context);

            myRef.child(config.getApiKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // getValue returns null when no entry exists for the key, so onConfigLoaded
                    // sees null both for a missing key and for a cancelled read.
                    SBRemoteConfig sbRemoteConfig = dataSnapshot.getValue(SBRemoteConfig.class);
                    configListener.onConfigLoaded(sbRemoteConfig);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    configListener.onConfigLoaded(null);
                }
            });

            // Changes are only reported once a minute has passed since init
            myRef.child(config.getApiKey()).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // The value listener fires once right after registration with the current
                    // data, repeating the single read. Example: init at 0 s, first callback at 0.4
                    // s is dropped, an edit at 45 s is dropped and not replayed, an edit at 90 s
                    // reaches onConfigChanged.
                    if(lastConfigUpdate + 60000 < System.currentTimeMillis()) {
                        SBRemoteConfig sbRemoteConfig = dataSnapshot.getValue(SBRemoteConfig.class);
                        configListener.onConfigChanged(sbRemoteConfig);
                    }
                }

                // A cancelled subscription is not reported to the listener.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        } catch (Exception e) {
            // Any failure logs a hint about the SonicboomApiKey meta-data entry and returns false;
            // listeners registered before the failure stay in place.
            Log.e("Sonicboom Library", "FAILED TO INITIALISE LIBRARY(ERR1): Make sure Your API Key is added inside <application> tag in the manifest. Sample :" +
                    "<application> " +
                    "<meta-data android:name=\"SonicboomApiKey\" android:value=\"YourApiKeyHere\" /> "+
                    "</application>");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getNotificationInterval() {
        return notificationInterval;
    }

    public void setNotificationInterval(int notificationInterval) {
        this.notificationInterval = notificationInterval;
    }

    public boolean isGeofencing() {
        return isGeofencing;
    }

    public void setGeofencing(boolean geofencing) {
        isGeofencing = geofencing;
    }

    public boolean isNotifyMessageReceived() {
        return isNotifyMessageReceived;
    }

    public void setNotifyMessageReceived(boolean notifyMessageReceived) {
        isNotifyMessageReceived = notifyMessageReceived;
    }

    public boolean isValidateConstraint() {
        return isValidateConstraint;
    }

    public void setValidateConstraint(boolean validateConstraint) {
        isValidateConstraint = validateConstraint;
    }
}
