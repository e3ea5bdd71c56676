package com.lordevia.example;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.lordevia.api.receiver.SBAPIReceiverService;

import java.util.HashMap;
import java.util.Map;

/** What a host app and its server provide: WorkManager, and the config node for the app's API key. */
public final class Host {
    public static final String API_KEY = "example-key";

    private Host() {
    }

    public static void start(Context context) {
        try {
            WorkManager.initialize(context, new Configuration.Builder().setExecutor(Runnable::run).build());
        } catch (IllegalStateException alreadyInitialised) {
            // one sandbox holds one WorkManager
        }
        SBAPIReceiverService.initRtdb(context);
        Map<String, Object> config = new HashMap<>();
        config.put("appId", "example-app");
        config.put("companyId", "7");
        config.put("typeCode", "01");
        config.put("partnerId", 3);
        config.put("receiveType", 22);
        config.put("sendType", 22);
        SBAPIReceiverService.firebaseDatabase.getReference("sb_api_key/" + API_KEY).setValue(config);
    }
}
