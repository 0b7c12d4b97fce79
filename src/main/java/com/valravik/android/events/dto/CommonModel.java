/*
 * Builds the shared record header: each toJson call assembles a fresh JSON object from the stored
 * app key, the two install ids, the current session id, the stored user id and the current time,
 * then attaches the properties object if callers filled it. Subclasses extend toJson with their
 * own fields.
 */
package com.valravik.android.events.dto;

import android.content.Context;

import com.valravik.android.PyzeMetrics;
import com.valravik.android.db.PyzeLocalStore;
import com.valravik.android.log.PyzeActivityLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields every record carries: its type, the app key, the instance ids, the session, the user
 * id and the time, with the record's own properties.
 */
public class CommonModel {

    private final String type;
    private final JSONObject properties = new JSONObject();

    protected CommonModel(String type) {
        this.type = type;
    }

    /**
     * Returns a new model on each call; the context is not kept.
     */
    public static CommonModel getInstanceForType(Context context, String type) {
        return new CommonModel(type);
    }

    public JSONObject getProperties() {
        return properties;
    }

    public JSONObject toJson(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("pak", PyzeMetrics.getPyzeAppKey(context));
        json.put("pid", PyzeMetrics.getPyzeAppInstanceId(context));
        json.put("pid2", PyzeMetrics.getPyzeAppInstanceId2(context));
        // A null session id goes in as "" so the field is always present.
        json.put("sid", PyzeMetrics.getJSONObject(PyzeActivityLog.getInstance().getSessionId()));
        json.put("uid", PyzeLocalStore.getInstance().getStringFromPreferences("~uid", ""));
        json.put("ts", System.currentTimeMillis());
        if (properties.length() > 0) {
            json.put("properties", properties);
        }
        return json;
    }
}
