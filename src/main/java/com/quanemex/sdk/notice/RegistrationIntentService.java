package com.quanemex.sdk.notice;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quanemex.sdk.core.QuanemexCore;
import com.quanemex.sdk.log.QuanemexLog;

import java.io.IOException;
import java.io.Serializable;

/**
 * Started by QuanemexCore.initGCM with the extras "senderId" and "interface". Gets a GCM token for
 * the sender, stores it as PREF_KEY_GCM_TOKEN and hands it to the listener.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegistrationIntentService";

    /**
     * Travels inside the Intent, so it is Serializable.
     */
    public interface GCMListener extends Serializable {
        void OnRegistrationCompleted(String token);
    }

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String senderId = intent.getStringExtra("senderId");
        GCMListener listener = (GCMListener) intent.getSerializableExtra("interface");
        try {
            String token = GoogleCloudMessaging.getInstance(this).register(senderId);
            QuanemexLog.i(TAG, "GCM token received");
            QuanemexCore.getInstance().save(QuanemexCore.PREF_KEY_GCM_TOKEN, token);
            if (listener != null) {
                listener.OnRegistrationCompleted(token);
            }
        } catch (IOException e) {
            QuanemexLog.e(TAG, "GCM registration failed: " + e);
        }
    }
}
