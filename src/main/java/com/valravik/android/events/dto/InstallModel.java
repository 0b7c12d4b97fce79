/*
 * Builds the install record by taking the common header from CommonModel and adding the app's
 * version name and code and the device's OS version, maker, model and default locale.
 */
package com.valravik.android.events.dto;

import android.content.Context;
import android.os.Build;

import com.valravik.android.PyzeMetrics;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The install record: the common fields with the app and device it was installed on.
 */
public class InstallModel extends CommonModel {

    private InstallModel() {
        super("install");
    }

    public static InstallModel getInstance(Context context) {
        return new InstallModel();
    }

    @Override
    public JSONObject toJson(Context context) throws JSONException {
        JSONObject json = super.toJson(context);
        json.put("av", PyzeMetrics.getAppBuildVersionName(context));
        // The version code goes in as a string, "0" when the package info can't be read.
        json.put("rv", String.valueOf(PyzeMetrics.getAppBuildVersionCode(context)));
        json.put("ov", PyzeMetrics.getOSVersion());
        json.put("manufacturer", Build.MANUFACTURER);
        json.put("model", Build.MODEL);
        json.put("locale", Locale.getDefault().toString());
        return json;
    }
}
