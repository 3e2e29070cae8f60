package com.dalvomex.internal.push;

import com.dalvomex.exception.MLException;

import java.util.List;

/** What a push connection tells its owner. */
public interface PushListener {

    void onOpen();

    void onClose();

    /**
     * LpnsPushJob broadcasts every online message, whatever its id.
     */
    void onReceiveOnlineMessage(PushMessage pushMessage);

    /** The messages kept while offline, fetched after the id the connection started from. */
    void onReceiveOfflineMessages(List<PushMessage> messages, long offlineMsgId);

    /**
     * LpnsPushJob only logs these.
     */
    void onError(MLException e);

    void onReceiveHeartbeatPackage();

    void onReconnected();
}
