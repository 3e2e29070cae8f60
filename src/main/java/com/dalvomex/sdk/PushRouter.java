/*
 * Starts push delivery according to the push type in the manifest. For "gcm", it starts
 * MLPushService when Play Services is usable and the GCM components are declared, and only saves
 * the installation when Play Services is not usable. For "lpns", it checks the declarations,
 * prepares and saves the installation, then starts the service from the save callback. A null type
 * only saves the installation, and any other value throws. The private checks read the manifest
 * through ManifestInfo and return false on the first requirement that is missing.
 */
package com.dalvomex.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dalvomex.GcmBroadcastReceiver;
import com.dalvomex.MLBootReceiver;
import com.dalvomex.MLHeartBeatReceiver;
import com.dalvomex.MLInstallation;
import com.dalvomex.MLInstallationManager;
import com.dalvomex.MLJobPushService;
import com.dalvomex.MLLog;
import com.dalvomex.MLPushService;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;

public class PushRouter {

	/**
	 * Starts the push service for the push type configured in the manifest.
	 */
	public static void startPushService(final Context context) {
		String pushType = ManifestInfo.getPushType(context);
		if ("gcm".equals(pushType)) {
			if(isPlayServicesAvailable(context)){
				// When Play Services is usable but the declarations are incomplete, it only logs a
				// warning and returns. The installation is not saved, unlike the branch where Play
				// Services is missing.
				if (!isGcmDeclared(context)) {
					MLLog.w("ML[PushRoute]", ManifestInfo.getGcmManifestMessage());
					return;
				}
				MLPushService.startService(context);
			}else{
				saveCurrentInstallation();
			}
		} else if ("lpns".equals(pushType)) {
			if (!isLpnsDeclared(context)){
				MLLog.w("ML[PushRoute]",  ManifestInfo.getLpnsManifestMessage());
				return;
			}
			MLInstallation mlInstallation = MLInstallation.getCurrentInstallation();
			mlInstallation.prepareForLpns();
			// The service is started in done whatever e holds, so a failed save still starts it.
			MLInstallationManager.saveInBackground(mlInstallation, new SaveCallback() {
				@Override
				public void done(MLException e) {
					MLPushService.startService(context);
					}
			 });
		} else if (pushType == null) {
			saveCurrentInstallation();
		} else {
			// Any type other than "gcm", "lpns" or null is a configuration error and throws
			// immediately.
			throw new IllegalArgumentException("Current sanctified push type (" + pushType + ") is not supported.");
		}
	}

	public static void saveCurrentInstallation() {
		MLInstallationManager.saveInBackground(MLInstallation.getCurrentInstallation());
	}

	/**
	 * The manifest must configure a Play Services version before the device is queried. Every
	 * failure, including an exception from the query, returns false; the user-recoverable case
	 * only changes the log text.
	 */
	private static boolean isPlayServicesAvailable(Context context){
		if(!ManifestInfo.hasConfigGmsVersion(context)){
			MLLog.i("ML[PushRoute]", "Play Services are not available.");
			return false;
		}
		int resultCode;
		try {
			resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			if (resultCode != ConnectionResult.SUCCESS) {
				if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					MLLog.i("ML[PushRoute]","Please download Google Play Services APK.");
				} else {
					MLLog.i("ML[PushRoute]","This device is not supported.");
				}
				return false;
			}
			return true;
		}catch(Exception e){
			MLLog.i("ML[PushRoute]","This device is not supported.");
			return false;
		}
	}

	private static boolean isGcmDeclared(Context context) {
		if (!ManifestInfo.isServiceDeclared(context, MLPushService.class))
			return false;

		String packageName = context.getPackageName();
		// The last permission depends on the package name, e.g.
		// "com.example.app.permission.C2D_MESSAGE" for package "com.example.app".
		String[] requiredPermissions = {
				"android.permission.INTERNET",
				"android.permission.ACCESS_NETWORK_STATE",
				"android.permission.WAKE_LOCK",
				"com.google.android.c2dm.permission.RECEIVE",
				"android.permission.GET_ACCOUNTS",
				packageName + ".permission.C2D_MESSAGE"
		};

		if (!ManifestInfo.hasPermissions(context, requiredPermissions))
			return false;

		Class<GcmBroadcastReceiver> receiver = GcmBroadcastReceiver.class;
		Intent[] intents = new Intent[] {
				new Intent("com.google.android.c2dm.intent.RECEIVE")
						.setPackage(packageName),
				new Intent("com.google.android.c2dm.intent.REGISTRATION")
						.setPackage(packageName)
		};

		// The receiver is checked against both the RECEIVE and REGISTRATION intents, each limited
		// to this package.
		if (!ManifestInfo.isReceiverDeclared(context, receiver, null, intents)) {
			return false;
		}

		return true;
	}

	private static boolean isLpnsDeclared(Context context) {
		if (!ManifestInfo.isServiceDeclared(context, MLPushService.class)) {
			return false;
		}
		// When MLUtils.isAndroidM is true, MLJobPushService must be declared as well as
		// MLPushService.
		if(MLUtils.isAndroidM()){
			if (!ManifestInfo.isServiceDeclared(context, MLJobPushService.class)) {
				return false;
			}
		}
		String packageName = context.getPackageName();
		String[] requiredPermissions = {
				"android.permission.INTERNET",
				"android.permission.ACCESS_NETWORK_STATE",
				"android.permission.WAKE_LOCK",
				"android.permission.RECEIVE_BOOT_COMPLETED",
		};

		if (!ManifestInfo.hasPermissions(context, requiredPermissions))
			return false;

		Class<MLBootReceiver> bootReceiver = MLBootReceiver.class;
		Intent[] bootReceiverIntent =
				new Intent[]{new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(packageName),
				new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(packageName)};
		// Both receiver checks run before the result is combined, and neither one logs which
		// receiver is missing.
		boolean hasBootReceiver =
				ManifestInfo.isReceiverDeclared(context, bootReceiver, null, bootReceiverIntent);
		Class<MLHeartBeatReceiver> heartBeatReceiver = MLHeartBeatReceiver.class;
		Intent[] heartBeatReceiverIntent = new Intent[] {
				new Intent("com.dalvomex.push.intent.HEARTBEAT").setPackage(packageName),
				new Intent("com.dalvomex.push.intent.RECONNECT").setPackage(packageName),
		};
		boolean hasHeartBeatReceiver =
				ManifestInfo.isReceiverDeclared(context, heartBeatReceiver, null, heartBeatReceiverIntent);
		return hasBootReceiver && hasHeartBeatReceiver;
	}
}
