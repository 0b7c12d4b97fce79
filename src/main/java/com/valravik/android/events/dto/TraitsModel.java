/*
 * Builds the traits record from the common header plus a nested "context" then "device" object
 * holding the advertising id, maker, model, OS version and locale.
 */
package com.valravik.android.events.dto;

import android.content.Context;
import android.os.Build;

import com.valravik.android.PyzeMetrics;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device traits record. One instance is shared, so the advertising id set on it is sent with
 * every later traits record.
 */
public class TraitsModel extends CommonModel {

    private static TraitsModel instance;

    /**
     * Callers set contextModel.device.advertisingId on the shared instance; each toJson reads its
     * current value.
     */
    public final ContextModel contextModel = new ContextModel();

    public static class ContextModel {
        public final Device device = new Device();
    }

    public static class Device {
        public String advertisingId = "";
    }

    private TraitsModel() {
        super("traits");
    }

    /**
     * Created on the first call and reused afterwards; the context is ignored.
     */
    public static TraitsModel getInstance(Context context) {
        if (instance == null) {
            instance = new TraitsModel();
        }
        return instance;
    }

    @Override
    public JSONObject toJson(Context context) throws JSONException {
        JSONObject device = new JSONObject();
        // A null advertising id is sent as "" rather than dropped.
        device.put("advertisingId", PyzeMetrics.getJSONObject(contextModel.device.advertisingId));
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("ov", PyzeMetrics.getOSVersion());
        device.put("locale", Locale.getDefault().toString());
        JSONObject json = super.toJson(context);
        // The device facts sit only under context.device, not at the top level as in the install
        // record.
        json.put("context", new JSONObject().put("device", device));
        return json;
    }
}
