/*
 * Exercises installation saving and push delivery under each push type, selected through manifest
 * meta-data that meta edits and tearDown resets, with the test backend's PushApi standing in for
 * the push server. The tests cover saving the installation at start without re-saving it
 * unchanged, boot and unknown-type handling, the lpns socket job with offline and online messages,
 * heartbeats and reconnects, a refused subscribe, and GCM registration with valid and malformed
 * sender ids. Helpers wait for the installation to be saved, fetch it back, start the push service
 * the SDK asked for, and read the last push broadcast and the stored highest message id.
 */
package com.dalvomex.sdk;

import static com.dalvomex.sdk.Sdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import backend.PushApi;
import com.dalvomex.DalvoMex;
import com.dalvomex.GetCallback;
import com.dalvomex.MLInstallation;
import com.dalvomex.MLHeartBeatReceiver;
import com.dalvomex.MLLog;
import com.dalvomex.MLPushService;
import com.dalvomex.exception.MLException;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Md5;
import com.dalvomex.utils.PreferencesUtils;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.internal.ICertData;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.lang.reflect.Field;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the lpns test, so tearDown calls PushApi.drop just when a key was used.
     */
    private String clientKey;

    @After
    public void tearDown() throws Exception {
        // Some tests turn logging on to read the job's log lines, and it stays a static switch
        // between tests.
        MLLog.isLoggingEnabled = false;
        if (clientKey != null) PushApi.drop(clientKey);
        for (String key : new String[] {"type", "receiver", "gcm_sender_id"}) meta(key, null);
    }

    /** Sets (or with null removes) the manifest meta-data com.dalvomex.push.KEY, kept from one test to the next. */
    private void meta(String key, String value) {
        // The shadow package manager hands out this mutable package info, so edits here change the
        // meta-data the SDK reads.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        if (value == null) metaData.remove("com.dalvomex.push." + key);
        else metaData.putString("com.dalvomex.push." + key, value);
    }

    private MLInstallation savedInstallation() throws InterruptedException {
        MLInstallation installation = MLInstallation.getCurrentInstallation();
        // Polls until the installation has an object id and no unsaved changes, meaning the save
        // at start has finished.
        waitFor(() -> installation.getObjectId() != null && !installation.isDirty());
        return installation;
    }

    private MLInstallation fetch(MLInstallation installation) throws InterruptedException {
        Sdk.Result result = Sdk.call(r -> InstallationApi.fetchInstallation(installation,
                new GetCallback<MLInstallation>() { public void done(MLInstallation value, MLException e) { r.set(value, e); } }));
        assertNull(result.error);
        return installation;
    }

    private ServiceController<MLPushService> startedPushService() throws InterruptedException {
        // Robolectric only records the start request, so the helper takes the recorded intent,
        // checks it targets MLPushService and creates and starts the service itself.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MLPushService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(MLPushService.class, intent).create().startCommand(0, 1);
    }

    private String lastBroadcastAlert() {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.dalvomex.push.intent.RECEIVE".equals(intent.getAction())) last = intent;
        }
        // Yields "receiver class:alert" for the last push RECEIVE broadcast, or null if none was
        // sent.
        return last == null ? null : last.getComponent().getClassName() + ":" + last.getStringExtra("alert");
    }

    private long storedMessageId() {
        // Reads 0 when no message id has been stored yet.
        return PreferencesUtils.getLong(app, DalvoMex.getPreferencesName(), "preMaxPrivateMsgId", 0);
    }

    @Test
    public void savesAtStartFetchesAndSavesNothingUnchanged() throws Exception {
        Sdk.start();
        MLInstallation installation = fetch(savedInstallation());
        assertEquals(MLInstallation.getCurrentInstallationId(), installation.get("installationId"));
        assertEquals("android", installation.get("deviceType"));
        String objectId = installation.getObjectId();
        // A second start must reuse the stored installation, keeping its object id, and an
        // unchanged installation builds no save request.
        Sdk.start();
        assertEquals(objectId, MLInstallation.getCurrentInstallation().getObjectId());
        assertNull(InstallationApi.saveInstallation(MLInstallation.getCurrentInstallation(), null).getRequest());
    }

    @Test
    public void bootStartsNoPushUnderNoPushType() throws Exception {
        Sdk.start();
        // With no push type in the meta-data, a boot broadcast starts no push service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void unknownPushTypeThrowsAndGcmWithoutPlayServicesStartsNoService() throws Exception {
        Sdk.start();
        // GCM is chosen but Play services are not installed, so no service starts.
        meta("type", "gcm");
        PushRouter.startPushService(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedService());
        // A type the router does not know makes startPushService throw.
        meta("type", "apns");
        assertThrows(IllegalArgumentException.class, () -> PushRouter.startPushService(app));
    }

    @Test
    public void lpnsDeliversOfflineAndOnlineMessagesHeartbeatsAndReconnects() throws Exception {
        meta("type", "lpns");
        meta("receiver", "com.xn.hzdh.PushReceiver");
        Sdk.start();
        // Built the same way as the key the job subscribes with, so PushApi queues messages for
        // this installation.
        clientKey = Md5.encode(DalvoMex.getApplicationId() + MLInstallation.getCurrentInstallationId());
        long first = PushApi.push(clientKey, "{\"alert\":\"one\"}");
        long second = PushApi.push(clientKey, "{\"alert\":\"two\"}");
        // Marking the first message as already seen means only the second should be delivered
        // while connecting.
        PreferencesUtils.putLong(app, DalvoMex.getPreferencesName(), "preMaxPrivateMsgId", first);
        ServiceController<MLPushService> service = startedPushService();
        // The fetched installation records lpns as its push type.
        assertEquals("lpns", fetch(savedInstallation()).get("pushType"));

        waitFor(() -> PushApi.heartbeats(clientKey) == 1);
        assertEquals("com.xn.hzdh.PushReceiver:two", lastBroadcastAlert());
        // Exactly one alert broadcast shows the first message was skipped and the stored id moved
        // on to the second.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> i.hasExtra("alert")).count());
        assertEquals(second, storedMessageId());

        // A message pushed while connected arrives at once and advances the stored id to its own.
        long third = PushApi.push(clientKey, "{\"alert\":\"three\"}");
        waitFor(() -> "com.xn.hzdh.PushReceiver:three".equals(lastBroadcastAlert()));
        waitFor(() -> storedMessageId() == third);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        // The job schedules its heartbeat through AlarmManager; the saved intent of the pending
        // alarm carries the heartbeat action.
        Intent heartbeat = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.dalvomex.push.intent.HEARTBEAT", heartbeat.getAction());
        new MLHeartBeatReceiver().onReceive(app, heartbeat);
        // The receiver answers the heartbeat by starting the service, and delivering that start
        // command sends the second heartbeat.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        waitFor(() -> PushApi.heartbeats(clientKey) == 2);

        // Dropping the key on the server side breaks the connection; heartbeat start commands are
        // repeated for up to 5 seconds until a third heartbeat shows the job reconnected.
        PushApi.drop(clientKey);
        long end = System.currentTimeMillis() + 5000;
        while (PushApi.heartbeats(clientKey) < 3 && System.currentTimeMillis() < end) {
            service.withIntent(heartbeat).startCommand(0, 3);
            Thread.sleep(50);
        }
        // A message pushed after the reconnect must still reach the receiver.
        PushApi.push(clientKey, "{\"alert\":\"four\"}");
        waitFor(() -> "com.xn.hzdh.PushReceiver:four".equals(lastBroadcastAlert()));

        // Destroying the service closes its socket, which ends the reader.
        MLLog.isLoggingEnabled = true;
        service.destroy();
        waitFor(() -> ShadowLog.getLogsForTag("ML[LPNSPushJob]").stream().anyMatch(log -> log.msg.endsWith("Socket closed")));
    }

    @Test
    public void lpnsReportsARefusedSubscribeWithItsCode() throws Exception {
        Sdk.start();
        savedInstallation();
        // Another installation id: one the server has never saved.
        PreferencesUtils.putString(app, DalvoMex.getPreferencesName(), "installationId", UUID.randomUUID().toString());
        MLLog.isLoggingEnabled = true;
        // The job is run directly, and the wait is for its error log carrying the server's refusal
        // code.
        new LpnsPushJob(app).initialize();
        waitFor(() -> ShadowLog.getLogsForTag("ML[LPNSPushJob]").stream().anyMatch(log -> log.msg.startsWith("Receive error: 65533")));
    }

    @Test
    public void gcmRegistersAndKeepsTokenVersionAndSenderId() throws Exception {
        // Without these packages GCM cannot register, as the earlier test shows.
        installPlayServices();
        meta("type", "gcm");
        // The "id:" form is accepted, and the stored sender id is the MD5 of the number without
        // its prefix, next to the app version it was registered for.
        meta("gcm_sender_id", "id:12345");
        Sdk.start();
        startedPushService();
        waitFor(() -> PreferencesUtils.getString(app, DalvoMex.getPreferencesName(), "gcm_senderId", null) != null);
        assertEquals(Md5.encode("12345"), PreferencesUtils.getString(app, DalvoMex.getPreferencesName(), "gcm_senderId", null));
        assertEquals(ManifestInfo.getAppVersion(app), PreferencesUtils.getString(app, DalvoMex.getPreferencesName(), "gcm_appVersion", null));
        MLInstallation installation = fetch(savedInstallation());
        assertEquals("gcm", installation.get("pushType"));
        // The saved device token equals what GCM registration returns for the same sender id.
        assertEquals(GoogleCloudMessaging.getInstance(app).register("12345"), installation.getDeviceToken());
        // A bare number counts as malformed, so this registration fails, which registerAndWait
        // waits for, and the saved token must stay as it was.
        meta("gcm_sender_id", "12345");
        registerAndWait();
        assertEquals(installation.getDeviceToken(), fetch(installation).getDeviceToken());
    }

    /** Runs the GCM job on its own and waits until its registration has failed. */
    private void registerAndWait() throws InterruptedException {
        MLLog.isLoggingEnabled = true;
        new GcmPushJob(app).initialize();
        // The job logs "Error :" when registration fails; that log line is the only signal the
        // test waits on.
        waitFor(() -> ShadowLog.getLogsForTag("ML[GCMPushJob]").stream().anyMatch(log -> log.msg.contains("Error :")));
    }

    @Test
    public void gcmWithMalformedSenderIdSavesInstallationWithoutToken() throws Exception {
        // A malformed sender id with no prior registration leaves the installation saved without a
        // token and no sender id stored.
        meta("gcm_sender_id", "12345");
        Sdk.start();
        savedInstallation();
        registerAndWait();
        assertNull(fetch(savedInstallation()).getDeviceToken());
        assertNull(PreferencesUtils.getString(app, DalvoMex.getPreferencesName(), "gcm_senderId", null));
    }

    /** Play services and the Play Store, signed with the Google key that play-services-basement knows. */
    private void installPlayServices() throws Exception {
        // Reflection reads the first certificate from the library's static array, so the packages
        // below carry a signature the library accepts.
        Field known = Class.forName("com.google.android.gms.common.zzd").getDeclaredField("zzbg");
        known.setAccessible(true);
        ICertData cert = (ICertData) ((Object[]) known.get(null))[0];
        Signature google = new Signature((byte[]) ObjectWrapper.unwrap(cert.getBytesWrapped()));
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // The version code is the library's own required version and the apps are enabled, so
            // the availability check passes.
            info.versionCode = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] {google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }
}
