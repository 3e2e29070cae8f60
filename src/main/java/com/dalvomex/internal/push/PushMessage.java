package com.dalvomex.internal.push;

import org.json.JSONException;
import org.json.JSONObject;

/** One pushed message: {"id": n, "msg": "...", "public": false}; its text is usually JSON. */
public class PushMessage {

    private long messageId;
    private String message;
    private boolean isPublic;

    public static PushMessage fromJSONObject(JSONObject json) throws JSONException {
        PushMessage pushMessage = new PushMessage();
        // id and msg are required: getLong and getString throw JSONException when they are
        // missing.
        pushMessage.messageId = json.getLong("id");
        pushMessage.message = json.getString("msg");
        // A missing flag reads as false, so the message counts as private.
        pushMessage.isPublic = json.optBoolean("public");
        return pushMessage;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getMessage() {
        return message;
    }

    /** Sent to every device of the app rather than to this one. */
    public boolean isPublic() {
        return isPublic;
    }

    @Override
    public String toString() {
        return messageId + ": " + message;
    }
}
