/*
 * Registers the device for GCM push and stores the registration id as the current installation's
 * device token. initialize reuses the stored token only when the app version and the MD5 of the
 * sender id saved at the last successful registration both still match. Otherwise it registers on
 * an AsyncTask. After gcm.register succeeds, the installation is saved. Only when that save
 * succeeds are the app version and hashed sender id written to preferences, and that is what lets
 * the next initialize accept the token. handleStart only returns START_STICKY.
 */
package com.dalvomex.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalvomex.MLInstallation;
import com.dalvomex.MLInstallationManager;
import com.dalvomex.MLLog;
import com.dalvomex.DalvoMex;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Md5;
import com.dalvomex.utils.PreferencesUtils;

/**
 * 接收推送消息的Service
 *
 */
public class GcmPushJob extends BaseService {

    private GoogleCloudMessaging gcm;
    /**
     * Empty means a new registration is needed; the background task overwrites it with the id GCM
     * returns.
     */
    private String registrationId;

    public GcmPushJob(Context context) {
        super(context);
    }

    @Override
    public void initialize() {
        gcm = GoogleCloudMessaging.getInstance(context);
        registrationId = getValidRegistrationId(context);
        if (registrationId.isEmpty()) {
            registerInBackground();
        }
    }

    /**
     * 获取本地的注册Id
     */
    private String getValidRegistrationId(Context context) {
        String registrationId = MLInstallation.getCurrentInstallation().getDeviceToken();
        if (TextUtils.isEmpty(registrationId)) {
            MLLog.i("ML[GCMPushJob]", "Registration not found.");
            return "";
        }
        // Null on first run, so the version check below fails and registration starts.
        String registeredVersion = PreferencesUtils.getString(context, DalvoMex.getPreferencesName(),
                "gcm_appVersion", null);
        String appVersion = ManifestInfo.getAppVersion(context);
        if (!appVersion.equals(registeredVersion)) {
            MLLog.i("ML[GCMPushJob]", "App version has changed.");
            return "";
        }
        String registerSenderId = PreferencesUtils.getString(context,
                DalvoMex.getPreferencesName(), "gcm_senderId", null);
        // The preference holds only the MD5 of the sender id, so the current id is hashed before
        // comparing; a changed manifest value forces a new registration.
        String encodeSenderId = Md5.encode(getSenderId());
        if (!encodeSenderId.equals(registerSenderId)) {
            MLLog.i("ML[GCMPushJob]", "Sender id has changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * The manifest value must carry an "id:" prefix, e.g. "id:12345" yields "12345". Without the
     * prefix an error is logged and null is returned, as it is when the meta-data is absent or
     * empty.
     */
    private String getSenderId() {
        String senderId = null;
        Bundle metaData = ManifestInfo.getApplicationMetaData(context);
        if (metaData != null) {
            String gcmSenderId = metaData.getString("com.dalvomex.push.gcm_sender_id");
            if (MLUtils.isNotNullAndNotEmpty(gcmSenderId)) {
                if (gcmSenderId.startsWith("id:")) {
                    senderId = gcmSenderId.substring(3);
                    MLLog.i("ML[GCMPushJob]", "Using sender id " + senderId);
                } else {
                    MLLog.e("ML[GCMPushJob]",
                            "\"Found com.dalvomex.push.gcm_sender_id<meta-data> element with value \\\"\""
                                    + gcmSenderId + "\"\\\", but the value is missing the expected \\\"id:\\\" \" + \"prefix.\")");
                }
            }
        }
        return senderId;
    }

    private void registerInBackground() {
        // The Void array of three nulls passed to execute only satisfies the cast in
        // doInBackground; register ignores it.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return register((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                logResult((String) result);
            }

            protected String register(Void[] params) {
                String msg = "";
                try {
                    if (gcm == null)
                        gcm = GoogleCloudMessaging.getInstance(context);
                    final String senderId = getSenderId();
                    // The exception is caught below, so the result message becomes "Error :The
                    // senderId is not set up." and no token is stored.
                    if (senderId == null) {
                        throw new IllegalStateException("The senderId is not set up.");
                    }
                    // gcm.register blocks on the network, which is why this runs in
                    // doInBackground.
                    registrationId = gcm.register(senderId);
                    msg = "Device registered, registration ID=" + registrationId + ", using sender id " + senderId;
                    // 存储注册成功的registerId和app version
                    MLInstallation installation = MLInstallation.getCurrentInstallation();
                    installation.setDeviceToken(registrationId);
                    installation.updatePushType();
                    MLInstallationManager.saveInBackground(installation, new SaveCallback() {
                        @Override
                        public void done(MLException exception) {
                            // Version and sender hash are recorded only after the server has the
                            // new token; if the save fails, the next initialize registers again.
                            if (exception == null) {
                                String currentVersion = ManifestInfo.getAppVersion(DalvoMex.getApplicationContext());
                                PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), "gcm_appVersion", currentVersion);
                                PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), "gcm_senderId", Md5.encode(senderId));
                            }
                        }
                    });
                } catch (Exception e) {
                    msg = "Error :" + e.getMessage();
                    // On any failure the installation is still saved, without a new device token.
                    MLInstallationManager.saveInBackground(MLInstallation.getCurrentInstallation());
                }
                return msg;
            }

            protected void logResult(String msg) {
                MLLog.i("ML[GCMPushJob]", "Receive gcm register msg: " + msg);
            }
        }.execute(new Void[]{null, null, null});
    }

    @Override
    public int handleStart(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }
}
