/*
 * Keeps a socket push connection through PushClient on a background thread and rebroadcasts each
 * received message as a RECEIVE intent to the receiver class named in DalvoMex. The highest
 * delivered message id is stored under "preMaxPrivateMsgId", and getLastMsgId returns one past it
 * so a connection asks from the next id on. handleStart reconnects on the restart and reconnect
 * actions and sends a heartbeat on the heartbeat action. The static lock serializes reading and
 * writing that stored id.
 */
package com.dalvomex.sdk;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalvomex.MLInstallation;
import com.dalvomex.MLLog;
import com.dalvomex.DalvoMex;
import com.dalvomex.exception.MLException;
import com.dalvomex.internal.push.PushListener;
import com.dalvomex.internal.push.PushMessage;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Md5;
import com.dalvomex.utils.PreferencesUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收Socket消息的Service
 *
 */
public class LpnsPushJob extends BaseService implements PushListener, Runnable {

    private static final Object lock = new Object();
    private PushClient connection;
    /**
     * Replaced by the manifest value whenever that is positive; being static, it is shared by
     * every instance.
     */
    public static long heartBeatInterval = 300000;
    private long startMsgId;

    public LpnsPushJob(Context context) {
        super(context);
        // The same app and installation always give the same client id.
        String clientId = Md5.encode(DalvoMex.getApplicationId() + MLInstallation.getCurrentInstallationId());
        long pushHeartBeat = ManifestInfo.getPushHeartBeat(context);
        if (pushHeartBeat > 0) {
            heartBeatInterval = pushHeartBeat;
        }
        String url = String.format("%s/%s", DalvoMex.serverUrl, "gopush");
        connection = new PushClient(url, clientId, 1800, this);
    }

    @Override
    public int handleStart(Intent intent, int flags, int startId) {
        // A null intent means no action, so the call only returns START_STICKY.
        String action = intent == null ? null : intent.getAction();
        if ("restartService".equals(action) || "com.dalvomex.push.intent.RECONNECT".equals(action)) {
            initialize();
        } else if ("com.dalvomex.push.intent.HEARTBEAT".equals(action)) {
            sendHeartbeat();
        }
        return Service.START_STICKY;
    }

    public void sendHeartbeat() {
        if (connection != null) {
            connection.sendHeartbeat(context);
        }
    }

    @Override
    public void initialize() {
        // Snapshot taken before connecting; saveLastMsgId ignores any id at or below it.
        startMsgId = getLastMsgId();
        // Each call, including every reconnect action, starts a new thread that runs connect via
        // run.
        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public void release() {
        MLLog.d("ML[LPNSPushJob]", "onDestroy()");
        connection.close();
        super.release();
    }

    @Override
    public void onOpen() {
        MLLog.d("ML[LPNSPushJob]", "Socket is opened.");
    }

    @Override
    public void onClose() {
        MLLog.d("ML[LPNSPushJob]", "Push Service is closed.");
    }

    @Override
    public void onReceiveOnlineMessage(PushMessage pushMessage) {
        MLLog.d("ML[LPNSPushJob]", "Receive online message." + pushMessage + "-" + Thread.currentThread().getName());
        saveLastMsgId(pushMessage.getMessageId());
        broadcastMessage(pushMessage);
    }

    @Override
    public void onReceiveOfflineMessages(List<PushMessage> messages, long offlineMsgId) {
        // Skips messages at or below offlineMsgId and stores the id of the last one broadcast, in
        // list order; 0 means none was delivered and nothing is saved.
        long messageId = 0L;
        for (PushMessage message : messages) {
            if (message.getMessageId() <= offlineMsgId) continue;
            MLLog.d("ML[LPNSPushJob]", "Receive offline message." + message + "-" + Thread.currentThread().getName());
            messageId = message.getMessageId();
            broadcastMessage(message);
        }
        if (0L != messageId) saveLastMsgId(messageId);
    }

    @Override
    public void onError(MLException e) {
        MLLog.e("ML[LPNSPushJob]", "Receive error: " + e.getCode() + " : " + e.getMessage());
        e.printStackTrace();
    }

    @Override
    public void onReceiveHeartbeatPackage() {
        MLLog.d("ML[LPNSPushJob]", "Receive heartbeat package.");
    }

    @Override
    public void onReconnected() {
        MLLog.d("ML[LPNSPushJob]", "Reconnect socket.");
    }

    @Override
    public void run() {
        long lastMsgId = getLastMsgId();
        connection.connect(context, lastMsgId);
    }

    public static long getLastMsgId() {
        synchronized (lock) {
            // Example: a stored 41 returns 42. The default 0 means nothing was stored yet and is
            // returned unchanged.
            long lastMsgId = PreferencesUtils.getLong(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), "preMaxPrivateMsgId", 0L);
            if (0L == lastMsgId)
                return 0L;
            return lastMsgId + 1L;
        }
    }

    public void saveLastMsgId(long lastMessageId) {
        synchronized (lock) {
            if (lastMessageId <= startMsgId)
                return;
            PreferencesUtils.putLong(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), "preMaxPrivateMsgId", lastMessageId);
        }
    }

    private void broadcastMessage(PushMessage pushMessage) {
        Intent intent = new Intent("com.dalvomex.push.intent.RECEIVE");
        JSONObject json;
        try {
            // A message that is not JSON is still broadcast, with empty extras.
            json = new JSONObject(pushMessage.getMessage());
        } catch (JSONException e) {
            json = new JSONObject();
            MLLog.e("ML[LPNSPushJob]", "Unable to parse message as JSON.\n" + pushMessage.getMessage());
        }
        Bundle bundle = MLUtils.toBundle(json);
        intent.putExtras(bundle);
        // The explicit component delivers the intent only to the app's configured receiver class.
        intent.setComponent(new ComponentName(DalvoMex.getApplicationContext().getPackageName(), DalvoMex.receiverClassName));
        context.sendBroadcast(intent);
    }

}
