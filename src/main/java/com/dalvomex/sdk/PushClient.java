/*
 * Keeps a socket connection to a push node and passes incoming messages to a PushListener. connect
 * asks the push server for a node address (with retries), then connectSocket opens the socket,
 * performs the "sub" handshake, fetches offline messages over HTTP, sends a first heartbeat and
 * starts a ReaderThread for online messages. Heartbeats run on a single-thread executor and write
 * through a writer guarded by lock, which close also takes. A failed heartbeat write triggers a
 * reconnect from that executor thread. Failures are reported to the listener instead of being
 * thrown to callers of connect.
 */
package com.dalvomex.sdk;

import android.content.Context;

import com.dalvomex.MLClient;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLHeartBeatReceiver;
import com.dalvomex.MLLog;
import com.dalvomex.MLRequest;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLTimeoutException;
import com.dalvomex.internal.push.CometNode;
import com.dalvomex.internal.push.PushListener;
import com.dalvomex.internal.push.PushMessage;
import com.dalvomex.internal.push.PushResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

class PushClient {

    private String baseUrl;
    private String clientKey;
    private CometNode cometNode;
    private String cometAddress;
    private PushListener listener;
    private ExecutorService executor;
    /**
     * Only ever incremented, so the retry budget in requestCometNode is shared by every connect
     * made on this instance.
     */
    private int retryCount;
    private Socket socket;

    private int subscriberId;
    /**
     * Fixed at 2 and sent as the p parameter when asking for a node.
     */
    private int protocolVersion;

    /**
     * Used only for heartbeats. It is null before the first connect and after close, and
     * heartbeats skip their write while it is null.
     */
    private BufferedWriter writer;

    private final Object lock;

    PushClient(String baseUrl, String clientKey, int subscriberId, PushListener listener) {
        this.baseUrl = baseUrl;
        this.clientKey = clientKey;
        this.subscriberId = subscriberId;
        protocolVersion = 2;
        this.listener = listener;
        this.executor = Executors.newSingleThreadExecutor();
        this.lock = new Object();
    }

    /**
     * A null address means requestCometNode has already reported the failure and, once out of
     * retries, scheduled a later attempt, so nothing more is done here. A SocketTimeoutException
     * is mapped to MLTimeoutException; any other failure is wrapped in MLException.
     */
    public void connect(final Context context, long lastMessageId) {
        try {
            cometAddress = requestCometNode(context);
            if (cometAddress == null) {
                return;
            }

            this.cometNode = new CometNode(cometAddress);
            // Seeds the node's private message id with lastMessageId. ReaderThread forwards an
            // online private message only when setPreMaxPrivateMsgId returns true.
            cometNode.setPreMaxPrivateMsgId(lastMessageId);
            connectSocket(context, lastMessageId);
        } catch (MLException e) {
            listener.onError(e);
        } catch (SocketTimeoutException e) {
            listener.onError(new MLTimeoutException());
        } catch (Exception e) {
            listener.onError(new MLException(e));
        }
    }

    /**
     * Recurses on each MLException after reporting it. With retryCount starting at 0, that is at
     * most five requests. After that it asks MLHeartBeatReceiver to schedule a later request and
     * returns null. A JSONException is reported but not retried.
     */
    private String requestCometNode(Context context) {
        try {

            String url = String.format("%s/server/get?k=%s&p=%s", baseUrl, clientKey, protocolVersion);
            MLRequest request = new MLRequest.Builder().url(url)
                    .headers(MLHeaders.buildHeaders(false))
                    .method(0).build();
            PushResponse pushResponse
                    = PushResponse.fromJSONObject(MLClient.newClient().execute(request).parseResponse(JSONObject.class));
            if (!pushResponse.isSuccess())
                throw new MLException(pushResponse.getCode(), "Unable to get a comet node address.");

            MLLog.d("ML[PushClient]", "1. Get a comet node address.");

            // A node address was obtained, so any previously scheduled node request is cancelled.
            MLHeartBeatReceiver.cancelRequestCommet(context);
            // Only the first entry of the "server" array is used; CometNode splits it into host
            // and port.
            return pushResponse.getData().getJSONArray("server").getString(0);
        } catch (MLException e) {
            listener.onError(e);
            if (retryCount < 4) {
                retryCount++;
                return requestCometNode(context);
            } else {
                MLHeartBeatReceiver.requestCommet(context);
            }
        } catch (JSONException e) {
            listener.onError(new MLException(e));
        }

        return null;
    }

    /**
     * The steps must run in order. The handshake must succeed before onOpen. Offline messages are
     * fetched before the first heartbeat. The reader thread starts last, so the handshake reply
     * read in subscribe is not taken by it. A timeout of 0 makes reads block with no limit.
     */
    public void connectSocket(final Context context, long lastMessageId) throws Exception {
        if (null != socket && !socket.isClosed()) {
            socket.close();
            socket = null;
        }
        socket = new Socket();
        socket.setKeepAlive(true);
        socket.setTcpNoDelay(true);
        socket.setSoTimeout(0);
        socket.connect(new InetSocketAddress(cometNode.getHost(), cometNode.getPort()));
        // Created here, but subscribe writes straight to the socket stream; only heartbeats use
        // this writer.
        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

        MLLog.d("ML[PushClient]", "2. Connect to comet node: " + cometAddress);

        subscribe();
        MLLog.d("ML[PushClient]", "3. Finish initialize heartbeat.");

        listener.onOpen();
        fetchOfflineMessages(lastMessageId);
        sendHeartbeat(context);
        MLHeartBeatReceiver.restartHeartbeat(context);
        // Each connect starts a new reader on the new socket. Closing the old socket above ends
        // the old reader's loop with an exception that is sent to the listener.
        new ReaderThread(socket).start();
    }

    /**
     * Sends a single 'h' character. On an IOException it reconnects using the last message id from
     * LpnsPushJob. The reconnect runs on this same executor thread, and its own sendHeartbeat is
     * queued until this task ends.
     */
    public void sendHeartbeat(final Context context) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        // Skips the write when close has cleared the writer or no socket has been
                        // connected yet.
                        if (null == writer) return;
                        writer.write('h');
                        writer.flush();
                    }

                    MLLog.d("ML[PushClient]", "5. Finish send heart beat.");
                } catch (IOException e) {
                    listener.onError(new MLException(e));
                    long lastMessageId = LpnsPushJob.getLastMsgId();
                    MLLog.d("ML[PushClient]", "Try to reconnect with message id is " + lastMessageId);
                    try {
                        connectSocket(context, lastMessageId);
                    } catch (Exception e1) {
                        listener.onError(new MLException(e1));
                    }
                }
            }
        });
    }

    /** Closes the socket, which ends the ReaderThread; a heartbeat after it finds no writer. */
    public void close() {
        synchronized (lock) {
            writer = null;
        }
        try {
            if (null != socket) socket.close();
        } catch (IOException e) {
            listener.onError(new MLException(e));
        }
    }

    /**
     * The m parameter asks for messages after lastMessageId. The listener is called only when the
     * list is not empty, and it gets the same id back with the list.
     */
    private void fetchOfflineMessages(long lastMessageId) throws MLException, JSONException {
        String url = String.format("%s/msg/get?k=%s&m=%s", baseUrl, clientKey, lastMessageId);
        MLRequest request = new MLRequest.Builder().url(url)
                .headers(MLHeaders.buildHeaders(false))
                .method(0).build();
        PushResponse pushResponse
                = PushResponse.fromJSONObject(MLClient.newClient().execute(request).parseResponse(JSONObject.class));
        if (!pushResponse.isSuccess())
            throw new MLException(pushResponse.getCode(), "Unable to get the offline messages.");

        List<PushMessage> messages = pushResponse.parseMessages();
        if (messages.size() > 0) {
            listener.onReceiveOfflineMessages(messages, lastMessageId);
        } else {
            MLLog.d("ML[PushClient]", "4. Offline Message not found.");
        }
    }

    /**
     * Builds a three-element frame: "*3" and then each argument as "$<length>" followed by its
     * value, every line ending in CRLF. Example: key "abc" and subscriber 7 give
     * "*3\r\n$3\r\nsub\r\n$3\r\nabc\r\n$1\r\n7\r\n". Only a "+h" reply counts as success.
     */
    private void subscribe() throws Exception {
        String subIdS = subscriberId + "";
        // "sub" command with client key and subscriber id as length-prefixed arguments
        StringBuilder cmd = new StringBuilder();
        cmd.append("*3\r\n");
        cmd.append("$3\r\n");
        cmd.append("sub\r\n");
        cmd.append('$').append(clientKey.length()).append("\r\n");
        cmd.append(clientKey).append("\r\n");
        cmd.append('$').append(subIdS.length()).append("\r\n");
        cmd.append(subIdS).append("\r\n");
        MLLog.d("ML[PushClient]", "Send cmd:\n" + cmd.toString());
        if (!sendCommand(socket, cmd.toString())) {
            throw new MLException(65535, "Unable to make handshake.");
        }

        String cmdRs = readReply(socket);
        MLLog.d("ML[PushClient]", "Response of cmd is\n" + cmdRs);
        if ("+h".equals(cmdRs)) {
            listener.onReceiveHeartbeatPackage();
        } else {
            handleErrorReply(cmdRs);
        }
    }

    /**
     * Always throws. A null reply and any reply not listed map to 65535, "-p" to 65534, "-a" to
     * 65533 and "-c" to 65532.
     */
    private void handleErrorReply(String rs) throws MLException {
        if (null == rs) throw new MLException(65535, "Unable to get heartbeat package.");
        if ("-p".equals(rs)) throw new MLException(65534, "Unable to get heartbeat package.");
        if ("-a".equals(rs)) throw new MLException(65533, "Unable to get heartbeat package.");
        if ("-c".equals(rs)) throw new MLException(65532, "Unable to get heartbeat package.");

        throw new MLException(65535, "Unable to get heartbeat package.");
    }

    /**
     * Writes the whole command to the socket stream directly, outside lock and writer. A failure
     * is reported to the listener and returned as false.
     */
    private boolean sendCommand(Socket socket, String cmd) {
        try {
            socket.getOutputStream().write(cmd.getBytes());
            return true;
        } catch (IOException e) {
            listener.onError(new MLException(e));
            return false;
        }
    }

    /**
     * Returns null both on an IOException and at end of stream; handleErrorReply turns either into
     * code 65535.
     */
    private String readReply(Socket socket) {
        try {
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        } catch (IOException e) {
            listener.onError(new MLException(e));
            return null;
        }
    }

    /**
     * Reads lines until the stream ends or something throws. A line starting with "$" is a header:
     * the next line holds the JSON message, and the length in the header is not used. A line
     * starting with "-" is turned into an exception that ends the loop. Any other line is only
     * logged.
     */
    class ReaderThread extends Thread {

        private Socket socket;

        public ReaderThread(Socket s) {
            socket = s;
        }

        @Override
        public void run() {
            try {
                String line, payload;
                JSONObject jsonObject;
                PushMessage msg;
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while ((line = reader.readLine()) != null) {

                    MLLog.d("ML[PushClient]", "6. Read line " + line);
                    if (line.startsWith("$")) {
                        payload = reader.readLine();
                        jsonObject = new JSONObject(payload);
                        msg = PushMessage.fromJSONObject(jsonObject);
                        if (msg.isPublic()) {
                            // Public and private ids are tracked separately, so each kind is
                            // checked only against its own highest id.
                            if (cometNode.setPreMaxPublicMsgId(msg.getMessageId())) {
                                listener.onReceiveOnlineMessage(msg);
                            }
                        } else {
                            if (cometNode.setPreMaxPrivateMsgId(msg.getMessageId())) {
                                listener.onReceiveOnlineMessage(msg);
                            }
                        }
                    } else if (line.startsWith("-")) {
                        handleErrorReply(line);
                    }
                }
            } catch (Exception e) {
                // Also reached when close or a reconnect closes this thread's socket; the listener
                // gets that as an ordinary MLException.
                listener.onError(new MLException(e));
            }
        }
    }
}
