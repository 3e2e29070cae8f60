package com.dalvomex;

import com.dalvomex.sdk.JsonConvertible;
import com.dalvomex.sdk.ObjectEncoder;
import com.dalvomex.sdk.ValueEncoder;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.PreferencesUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This app's installation on this device (class _Installation). The current installation, as the
 * server last answered it, is kept in the SDK's preferences.
 */
public class MLInstallation extends MLObject {

    private static final String CURRENT_INSTALLATION_KEY = "currentInstallation";

    /**
     * Guarded by MLInstallation.class. DalvoMex.initialize resets it.
     */
    static MLInstallation currentInstallation;

    public MLInstallation() {
        super("_Installation");
    }

    /** Made once per installation and kept in the SDK's preferences. */
    public static synchronized String getCurrentInstallationId() {
        // Synchronized so two first calls cannot create and store two different ids.
        String id = PreferencesUtils.getString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(),
                "installationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(),
                    "installationId", id);
        }
        return id;
    }

    public static synchronized MLInstallation getCurrentInstallation() {
        // Built once: from the stored server answer if there is one, otherwise empty.
        if (currentInstallation == null) {
            currentInstallation = new MLInstallation();
            String stored = PreferencesUtils.getString(DalvoMex.getApplicationContext(),
                    DalvoMex.getPreferencesName(), CURRENT_INSTALLATION_KEY, null);
            try {
                if (stored != null) currentInstallation.applyServerData(new JSONObject(stored));
            } catch (JSONException e) {
                // If the stored value cannot be parsed, the installation stays empty and has no
                // objectId, so it is treated as new.
                MLLog.e("ML[Installation]", "Unable to read the stored installation.");
            }
        }
        return currentInstallation;
    }

    public String getDeviceToken() {
        // A deviceToken that is not a String throws ClassCastException.
        return (String) get("deviceToken");
    }

    public void setDeviceToken(String deviceToken) {
        put("deviceToken", deviceToken);
    }

    /** LPNS needs no token from a provider: the comet node knows the device by its installation. */
    public void prepareForLpns() {
        putChanged("pushType", "lpns");
    }

    /** Takes the push type the manifest names. */
    public void updatePushType() {
        putChanged("pushType", ManifestInfo.getPushType(DalvoMex.getApplicationContext()));
    }

    /** The fields that describe this device and app; only those that changed are sent. */
    public void updateDeviceFields() {
        putChanged("deviceType", "android");
        putChanged("timeZone", TimeZone.getDefault().getID());
        putChanged("appVersion", ManifestInfo.getAppVersion(DalvoMex.getApplicationContext()));
    }

    /** A new installation is created under this device's installation id. */
    public void prepareSave() {
        if (getObjectId() == null) putChanged("installationId", getCurrentInstallationId());
    }

    private void putChanged(String key, Object value) {
        // A null value, or one equal to what get returns, adds no operation, so unchanged fields
        // are not sent again.
        if (value != null && !value.equals(get(key))) put(key, value);
    }

    /** A save answered. */
    @Override
    public void onSaveResult(JSONObject result, Map<String, JsonConvertible> operations) {
        // Stored after the answer is applied, so the preferences hold what the server has.
        super.onSaveResult(result, operations);
        persistIfCurrent();
    }

    /** A fetch answered. */
    @Override
    public void onFetchResult(JSONObject result) {
        super.onFetchResult(result);
        persistIfCurrent();
    }

    private void persistIfCurrent() {
        JSONObject json;
        synchronized (lock) {
            // The copy is made under the object's lock and written outside it. Only server data
            // and objectId are kept, never pending changes.
            Map<String, Object> data = new HashMap<>(serverData);
            data.put("objectId", objectId);
            json = (JSONObject) ValueEncoder.encodeValue(data, ObjectEncoder.getInstance());
        }
        synchronized (MLInstallation.class) {
            // Only the current installation is written. Any other instance, including one replaced
            // by initialize, leaves the preferences alone.
            if (this != currentInstallation) return;
            PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(),
                    CURRENT_INSTALLATION_KEY, json.toString());
        }
    }
}
