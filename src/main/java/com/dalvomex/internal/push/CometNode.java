package com.dalvomex.internal.push;

/**
 * A comet node's address ("host:port") and the highest message ids delivered from it, private
 * and public apart.
 */
public class CometNode {

    private final String host;
    private final int port;
    private long preMaxPrivateMsgId;
    private long preMaxPublicMsgId;

    public CometNode(String address) {
        // The last colon splits the address, so a host that holds colons keeps them. An address
        // without a colon makes substring throw.
        int colon = address.lastIndexOf(':');
        host = address.substring(0, colon);
        // A port that is not a number throws NumberFormatException.
        port = Integer.parseInt(address.substring(colon + 1));
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** Raises the mark; false when the id is at or below it, i.e. already delivered. */
    public synchronized boolean setPreMaxPrivateMsgId(long messageId) {
        // The mark starts at 0, so ids of 0 or below are never accepted. Locking keeps two threads
        // from both accepting the same id.
        if (messageId <= preMaxPrivateMsgId) return false;
        preMaxPrivateMsgId = messageId;
        return true;
    }

    /**
     * The same rule as for private ids, with a mark of its own.
     */
    public synchronized boolean setPreMaxPublicMsgId(long messageId) {
        if (messageId <= preMaxPublicMsgId) return false;
        preMaxPublicMsgId = messageId;
        return true;
    }
}
