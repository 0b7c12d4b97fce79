package com.valravik.android.push.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message, read from the data of an FCM message: "mid", "cid", "title", "msg", "mediaUrl",
 * "deeplinkUrl" and "buttons", a JSON array of {"name", "deeplinkUrl"}. A message or button with a
 * link opens it ("openUrl"); one without opens the app ("openApp").
 */
public class PyzePushMessage {
    public static final String ACTION_OPEN_URL = "openUrl";
    public static final String ACTION_OPEN_APP = "openApp";

    public String messageId;
    public String campaignId;
    public String title;
    public String message;
    public String imageUrl;
    public String actionType;
    public String actionInfo;
    public List<PyzePushButton> actionButtons;

    public PyzePushMessage(Map<String, String> data) {
        messageId = data.get("mid");
        campaignId = data.get("cid");
        title = data.get("title");
        message = data.get("msg");
        imageUrl = data.get("mediaUrl");
        actionInfo = data.get("deeplinkUrl");
        actionType = actionTypeFor(actionInfo);

        String buttons = data.get("buttons");
        if (buttons != null) {
            actionButtons = new ArrayList<PyzePushButton>();
            try {
                JSONArray array = new JSONArray(buttons);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    PyzePushButton button = new PyzePushButton();
                    button.buttonName = item.optString("name");
                    button.actionInfo = item.optString("deeplinkUrl", null);
                    button.actionType = actionTypeFor(button.actionInfo);
                    actionButtons.add(button);
                }
            } catch (JSONException e) {
                // buttons that can't be read are left out
            }
        }
    }

    private static String actionTypeFor(String link) {
        return link == null || link.isEmpty() ? ACTION_OPEN_APP : ACTION_OPEN_URL;
    }
}
