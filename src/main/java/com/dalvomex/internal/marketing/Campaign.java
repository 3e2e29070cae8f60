/*
 * Holds one campaign as read from the server's JSON: fromJSON copies objectId, name and content
 * into the fields, and the getters return them; optString leaves a missing key as the empty
 * string.
 */
package com.dalvomex.internal.marketing;

import org.json.JSONObject;

/** A marketing campaign of the app, as the server lists it. */
public class Campaign {

    private String id;
    private String name;
    private String content;

    public static Campaign fromJSON(JSONObject json) {
        Campaign campaign = new Campaign();
        campaign.id = json.optString("objectId");
        campaign.name = json.optString("name");
        campaign.content = json.optString("content");
        return campaign;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }
}
