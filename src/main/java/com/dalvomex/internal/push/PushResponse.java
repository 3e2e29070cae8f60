/*
 * Wraps one push-server answer: fromJSONObject keeps the ret code and the data object, isSuccess
 * compares the code with 0, and parseMessages turns data.msgs into PushMessage objects.
 */
package com.dalvomex.internal.push;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An answer of the push server: {"ret": 0, "msg": "ok", "data": {...}}; ret 0 is success. */
public class PushResponse {

    private int code;
    private JSONObject data;

    public static PushResponse fromJSONObject(JSONObject json) {
        PushResponse response = new PushResponse();
        // A missing ret reads as -1, so an answer without a code never counts as success.
        response.code = json.optInt("ret", -1);
        response.data = json.optJSONObject("data");
        return response;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public JSONObject getData() {
        return data;
    }

    /** The messages of data.msgs, oldest first. */
    public List<PushMessage> parseMessages() throws JSONException {
        List<PushMessage> messages = new ArrayList<>();
        // No data object or no msgs array gives an empty list; an item that is not an object, or
        // that lacks id or msg, throws.
        JSONArray list = data == null ? null : data.optJSONArray("msgs");
        for (int i = 0; list != null && i < list.length(); i++) {
            messages.add(PushMessage.fromJSONObject(list.getJSONObject(i)));
        }
        return messages;
    }
}
