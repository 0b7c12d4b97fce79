/*
 * Records a named custom event with its attributes: it adds the name to the stored event flow,
 * builds a common "event" record carrying the name and attributes, and hands it to PyzePost under
 * "e". When the response arrives without failure, the time of that post is stored. Nothing happens
 * until PyzeManager has a context.
 */
package com.valravik.android;

import android.content.Context;

import com.valravik.android.constants.Constants;
import com.valravik.android.db.PyzeLocalStore;
import com.valravik.android.events.dto.CommonModel;
import com.valravik.android.log.PyzeActivityLog;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.utils.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom events: each is posted as an "e" record and added to the session's event flow.
 */
public class PyzeEvents {

    public static void postCustomEventWithAttributes(String eventName, HashMap<String, Object> attributes) {
        Context context = PyzeManager.getContext();
        if (context == null) {
            return;
        }
        // Like the screen flow, only the first 8 events since the last background are appended.
        PyzeActivityLog activityLog = PyzeActivityLog.getInstance();
        // The counter goes up on every call, even past 8, so e.g. the ninth event is counted but
        // its name is not added; with "|Splash" stored and event "Win", the flow becomes
        // "|Splash|Win".
        if (activityLog.eventFlowCount < 8) {
            String eventFlow = PyzeLocalStore.getInstance().getStringFromPreferences("eventFlow", "");
            PyzeLocalStore.getInstance().saveToPreferences("eventFlow", eventFlow + Constants.screenSeparator + eventName);
        }
        activityLog.eventFlowCount += 1;

        try {
            JSONObject json = CommonModel.getInstanceForType(context, "event").toJson(context);
            json.put("event", eventName);
            json.put("attributes", new JSONObject(attributes));
            PyzePost.save(context, "e", json, new PyzePost.PyzePyzeServiceResponseListener() {
                @Override
                public void handleResponse(PyzeRestAPIResponse response) {
                    if (response == null || response.isFailed()) {
                        Log.e("Some problem occured. Please follow the setup instructions.");
                    } else {
                        // Milliseconds since the epoch, written only after a response that did not
                        // fail.
                        PyzeLocalStore.getInstance().saveToPreferences("e-msSince1970", System.currentTimeMillis());
                    }
                }
            }, false);
        } catch (JSONException e) {
            Log.e("Error while saving custom event", e);
        }
    }
}
