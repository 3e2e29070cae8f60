/*
 * Holds a template mail's template name, sender and recipient list, and encodes them as JSON for
 * the server.
 */
package com.dalvomex;

import com.dalvomex.utils.JSONBuilder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A mail the server sends from one of its templates. */
public class MLEmail {

    private final String templateName;
    private final String from;
    private final List<String> tos;

    public MLEmail(String templateName, String from, List<String> tos) {
        this.templateName = templateName;
        this.from = from;
        this.tos = tos;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getFrom() {
        return from;
    }

    public List<String> getTos() {
        return tos;
    }

    /**
     * Gives {"template", "from", "to"}, where "to" is a JSONArray copied from the list at each
     * call, so later changes to the list show up in the next call.
     */
    public JSONObject toJson() {
        return new JSONBuilder()
                .putAlways("template", templateName)
                .putAlways("from", from)
                .putAlways("to", new JSONArray(tos))
                .build();
    }
}
