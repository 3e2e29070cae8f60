package com.dalvomex;

import com.dalvomex.utils.PreferencesUtils;

import java.util.UUID;

/** This app's installation on this device (class _Installation). */
public class MLInstallation extends MLObject {

    public MLInstallation() {
        super("_Installation");
    }

    /** Made once per installation and kept in the SDK's preferences. */
    public static synchronized String getCurrentInstallationId() {
        String id = PreferencesUtils.getString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(),
                "installationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(),
                    "installationId", id);
        }
        return id;
    }
}
