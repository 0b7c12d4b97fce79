/*
 * Handles Firebase Cloud Messaging callbacks for the SDK. For a message with a non-empty data map,
 * it reports a "delivered" push action through PushManager when both the message id and the
 * campaign id are present. It then passes the whole map to PushManager.handlePushReceived as a
 * PyzePushMessage. A new registration token is sent through PyzeManager when its context is set;
 * otherwise it is kept in the static PyzeManager.fcmToken field.
 */
package com.valravik.android.push.fcm;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valravik.android.PyzeManager;
import com.valravik.android.push.PushManager;
import com.valravik.android.push.dto.PyzePushMessage;
import com.valravik.android.utils.Log;

import java.util.Map;

public class FcmPushListenerService extends FirebaseMessagingService {
    private static final String KEY_MESSAGE = "msg";
    private static final String KEY_TITLE = "title";
    private static final String KEY_IMAGE_URL = "mediaUrl";
    private static final String KEY_MESSAGE_ID = "mid";
    private static final String KEY_CAMPAIGN_ID = "cid";
    private static final String KEY_DEEPLINK_URL = "deeplinkUrl";

    private static final String FALSE = "false";
    private static int sNotificatioId = 0;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> data = message.getData();
        if (data!=null && !data.isEmpty()) {
            String messageId = data.get(KEY_MESSAGE_ID);
            String campaignId = data.get(KEY_CAMPAIGN_ID);

            // Both ids are needed for the delivery report; a message missing either one is still
            // handed on below, just not reported.
            if (!TextUtils.isEmpty(messageId) && ! TextUtils.isEmpty(campaignId)) {
                Log.d("FCM message Id: " + messageId + " campaignID: " + campaignId);
                PushManager.notifyPyzeForPushAction(messageId, campaignId, "delivered");
            } else {
                Log.d("FCM message Id or campaignId is null or empty.");
            }

            // Runs for every non-empty data map, whether or not the delivery was reported.
            PushManager.handlePushReceived(this, new PyzePushMessage(data));
        } else {
            Log.d("FCM data is empty.");
        }
    }

    @Override
    public void onNewToken(String fcmToken) {
        super.onNewToken(fcmToken);

        // make sure the context is initialized or not.
        if(PyzeManager.getContext() != null){
            PyzeManager.sendFCMRegistration(fcmToken);
        } else {
            Log.d("Stored the FCM token to use after initialization!");
            // context is not initialized, just put the token in the memory and use later.
            PyzeManager.fcmToken =  fcmToken;
        }
    }
}
