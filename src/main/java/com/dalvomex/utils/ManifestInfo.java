/*
 * Reads what the app's manifest declares through the PackageManager: meta-data values that
 * configure push, the version code, requested permissions, and whether given services and
 * receivers are registered; the two message methods return fixed help text about the manifest
 * entries push needs.
 */
package com.dalvomex.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

public final class ManifestInfo {

    private ManifestInfo() {
    }

    /** The application's meta-data from the manifest; empty when it has none. */
    public static Bundle getApplicationMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Callers can read keys from the result without a null check.
            return metaData == null ? new Bundle() : metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    /** "lpns" or "gcm" (meta-data com.dalvomex.push.type); null when push is not used. */
    public static String getPushType(Context context) {
        return getApplicationMetaData(context).getString("com.dalvomex.push.type");
    }

    /** The heartbeat period in milliseconds (meta-data com.dalvomex.push.heartbeat); 0 when not set. */
    public static long getPushHeartBeat(Context context) {
        // Bundle.getInt also gives 0 when the value is not an int, such as a string; the int
        // widens to long.
        return getApplicationMetaData(context).getInt("com.dalvomex.push.heartbeat");
    }

    public static boolean hasConfigGmsVersion(Context context) {
        // Only the key's presence counts, not its value.
        return getApplicationMetaData(context).containsKey("com.google.android.gms.version");
    }

    /** The app's version code, as text. */
    public static String getAppVersion(Context context) {
        try {
            // versionCode is an int, so 12 becomes "12"; a missing package gives "0".
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    public static boolean isServiceDeclared(Context context, Class<?> service) {
        // The intent names the class explicitly, so a non-empty list means the manifest declares
        // that service.
        return !context.getPackageManager().queryIntentServices(new Intent(context, service), 0).isEmpty();
    }

    /** Whether the manifest asks for each of the permissions. */
    public static boolean hasPermissions(Context context, String[] permissions) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            // No requested permissions at all gives false; an empty permissions array gives true
            // whenever the manifest requests any.
            return info.requestedPermissions != null
                    && Arrays.asList(info.requestedPermissions).containsAll(Arrays.asList(permissions));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether the receiver is declared to get each of the intents, guarded by the permission
     * when one is given.
     */
    public static boolean isReceiverDeclared(Context context, Class<?> receiver, String permission, Intent[] intents) {
        // An empty intents array returns true; otherwise every intent needs at least one match.
        for (Intent intent : intents) {
            List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
            boolean found = false;
            for (ResolveInfo info : receivers) {
                // A match needs the receiver's class name and, when permission is given, the same
                // declared permission; a receiver declared without one then fails.
                found |= info.activityInfo.name.equals(receiver.getName())
                        && (permission == null || permission.equals(info.activityInfo.permission));
            }
            if (!found) return false;
        }
        return true;
    }

    public static String getGcmManifestMessage() {
        return "GCM push needs MLPushService, GcmBroadcastReceiver and its permissions in the manifest.";
    }

    public static String getLpnsManifestMessage() {
        return "LPNS push needs MLPushService, MLJobPushService, MLBootReceiver, MLHeartBeatReceiver and their"
                + " permissions in the manifest.";
    }
}
