/*
 * Displays push notifications and reports push actions back to the server. handlePushReceived
 * hands a message to a registered listener. With no listener set, it builds a notification itself,
 * first downloading the message image when there is a URL and falling back to text only on a
 * download error. Below API 26 notifications use the compat builder; from 26 on they use a
 * dedicated channel. Both paths attach a broadcast to PyzePushTrackingReceiver to the content tap
 * and to each button, carrying the message, campaign and notification ids plus the action.
 * notifyPyzeForPushAction posts an event for an action and records when a post last succeeded.
 */
package com.valravik.android.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.valravik.android.PyzeManager;
import com.valravik.android.PyzeMetrics;
import com.valravik.android.db.PyzeLocalStore;
import com.valravik.android.events.dto.CommonModel;
import com.valravik.android.inapp.imagedownload.PyzeImageDownloader;
import com.valravik.android.push.dto.PyzePushButton;
import com.valravik.android.push.dto.PyzePushMessage;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.utils.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {

    /**
     * Static and process-wide; while it is set, each received push goes to it and this class shows
     * nothing. Setting null brings back the built-in display.
     */
    private static IPyzePushListener listner;


    public static void registerForPushNotification(IPyzePushListener listner){
        PushManager.listner = listner;
    }


    /**
     * Does nothing without a message id or without a context from PyzeManager. The action
     * "delivered" is reported as the event "Push notification opened", and any other action as
     * "Reach out action taken".
     */
    public static void notifyPyzeForPushAction(final String messageId, final String campaignId, final String action){
        try {
            final Context context = PyzeManager.getContext();
            if(!TextUtils.isEmpty(messageId) && context != null) {
                JSONObject attributeJson = new JSONObject();
                // mid is passed through PyzeMetrics.getJSONObject, while cid and action are stored
                // as given.
                attributeJson.put("mid", PyzeMetrics.getJSONObject(messageId));
                attributeJson.put("cid", campaignId);
                attributeJson.put("action", action);

                // Starts from the common event body so the action event carries the same base
                // fields, then adds event and attributes on top.
                CommonModel cm = CommonModel.getInstanceForType(context, "event");
                JSONObject json = cm.toJson(context);
                if(action.equals("delivered")){
                    json.put("event","Push notification opened");
                }
                else{
                    json.put("event","Reach out action taken");
                }
                json.put("attributes",attributeJson);

                PyzePost.save(context, "n", json, new PyzePost.PyzePyzeServiceResponseListener() {
                    @Override
                    public void handleResponse(PyzeRestAPIResponse pyzeRestApiResponse) {
                        // A null or failed response is only logged, so the timestamp below is
                        // written only after a post that did not fail.
                        if (pyzeRestApiResponse == null || pyzeRestApiResponse.isFailed()) {
                            Log.e("Some problem occured. Please follow the setup instructions.");
                            return;
                        }

                        // Records the wall-clock milliseconds of the last acknowledged push post.
                        PyzeLocalStore.getInstance().saveToPreferences("n-msSince1970", System.currentTimeMillis());
                        int statusCode = pyzeRestApiResponse.getStatusCode();
                        if (statusCode > 0) {
                            Log.d("Push acknowledge success for action: "+action+" status code:"+statusCode);
                        }

                    }
                }, false);
            }
        } catch (JSONException e) {
            Log.e("Error while saving device traits",e);
        }
    }

    public static void handlePushReceived(Context context, PyzePushMessage pushMessage){
        if(listner != null){
            listner.onPushNotificationReceived(pushMessage);
        }
        else{
            processAndShowNotificationMessage(context, pushMessage);
        }
    }
    public static void processAndShowNotificationMessage(final Context context, final PyzePushMessage msg){
        // The image is fetched asynchronously, so the notification appears from a callback. An
        // error still shows it, only without the picture.
        if(msg.imageUrl != null && !TextUtils.isEmpty(msg.imageUrl)) {
            PyzeImageDownloader imgDownloader = new PyzeImageDownloader(new PyzeImageDownloader.OnImageLoaderListener() {
                @Override
                public void onError(PyzeImageDownloader.ImageError error) {
                    showNotification(context, msg.messageId, msg.campaignId, msg.title, msg.message, null, msg.actionType, msg.actionInfo, msg.actionButtons);
                }

                @Override
                public void onProgressChange(int percent) {
                }

                @Override
                public void onComplete(final Bitmap bitmap, int id) {
                    showNotification(context, msg.messageId, msg.campaignId, msg.title, msg.message, bitmap, msg.actionType, msg.actionInfo, msg.actionButtons);
                }
            });
            imgDownloader.download(msg.imageUrl, false, 1111);

        }
        else{
            showNotification(context, msg.messageId, msg.campaignId, msg.title, msg.message, null, msg.actionType, msg.actionInfo, msg.actionButtons);

        }
    }


    /**
     * Builds and posts a single notification. On API 26 and above it delegates to the channel
     * variant and returns.
     */
    private static void showNotification(Context context, String messageId,
                                         String campaignId, String title,
                                         String message, Bitmap bitmap,
                                         String actionType, String actionInfo,
                                         List<PyzePushButton> buttons) {

        // From API 26 a notification needs a channel, which the compat path below does not set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannelAndShowNotification(context, messageId, campaignId, title, message, bitmap, actionType, actionInfo, buttons);

            return;
        }

        int icon = PyzeMetrics.getPyzeNotificationIcon(context);
        long notificationTime = System.currentTimeMillis();
        // The current time in ms, cast to int, is both the notification id and the request-code
        // base. Two notifications posted in the same millisecond therefore share an id, and the
        // later replaces the earlier.
        int pyzeNotificationId =  (int) notificationTime;

        PendingIntent mainClickIntent = getNotificationPendingIntent(context, messageId, campaignId, pyzeNotificationId, actionType, actionInfo);
        NotificationCompat.Style style = null;

        // With no bitmap, a big-text style shows the whole message; otherwise the picture is shown
        // with the message as its summary.
        if (bitmap == null) {
            style = new NotificationCompat.BigTextStyle().bigText(message);


        }
        else {
            style = new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(message);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(message)
                .setSmallIcon(icon)
                .setWhen(notificationTime)
                .setContentIntent(mainClickIntent)
                .setStyle(style);

        // Button request codes are the notification id plus 1, 2 and so on: id 5000 gives 5000 for
        // the tap and 5001 and 5002 for two buttons. Distinct codes matter because PendingIntent
        // matching ignores extras, so equal codes would return one existing PendingIntent with the
        // first extras.
        if (buttons != null) {
            int counter = 1;
            for (PyzePushButton b : buttons) {
                Intent buttonIntent = new Intent(context, PyzePushTrackingReceiver.class);
                buttonIntent.putExtra("mid", messageId);
                buttonIntent.putExtra("cid", campaignId);
                buttonIntent.putExtra("pnid", pyzeNotificationId);
                buttonIntent.putExtra("a_type", b.actionType);
                buttonIntent.putExtra("a_info", b.actionInfo);
                PendingIntent buttonClickIntent = PendingIntent.getBroadcast(context, pyzeNotificationId+(counter++) , buttonIntent, PendingIntent.FLAG_ONE_SHOT);
                builder.addAction(0, b.buttonName, buttonClickIntent);
            }
        }


        Notification notification = builder.build();

        // Auto-cancel removes the notification when it is tapped; sound and vibration defaults are
        // added to whatever the builder set.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.notify(pyzeNotificationId,notification);
        }
    }

    /**
     * Same content, style and buttons as showNotification, but built with the platform builder and
     * bound to a channel that is created on each call.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createChannelAndShowNotification(Context context, String messageId, String campaignId, String title, String message, Bitmap bitmap, String actionType, String actionInfo, List<PyzePushButton> buttons) {

        int notificationIcon = PyzeMetrics.getPyzeNotificationIcon(context);

        long notificationTime = System.currentTimeMillis();
        int pyzeNotificationId =  (int) notificationTime;
        PendingIntent mainClickIntent = getNotificationPendingIntent(context, messageId, campaignId, pyzeNotificationId, actionType, actionInfo);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id is the package name plus ".pyze". Creating a channel that already exists
        // does not add a duplicate, so this can run for every notification.
        NotificationChannel notificationChannel = new NotificationChannel(context.getPackageName() + ".pyze", "General Notifications", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription("General App Notifications");
        if(mNotificationManager!=null){
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        Notification.Style style = null;

        if (bitmap == null) {
            style = new Notification.BigTextStyle().bigText(message);
        }
        else {
            style = new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(message);
        }

        // setChannelId must name the channel created above; on API 26 and above a notification
        // without a valid channel is not shown.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(message)
                .setSmallIcon(notificationIcon)
                .setWhen(notificationTime)
                .setContentIntent(mainClickIntent)
                .setStyle(style)
                .setChannelId(context.getPackageName()+".pyze");

        if (buttons != null) {
            int counter = 1;
            for (PyzePushButton b : buttons) {
                Intent buttonIntent = new Intent(context, PyzePushTrackingReceiver.class);
                buttonIntent.putExtra("mid", messageId);
                buttonIntent.putExtra("cid", campaignId);
                buttonIntent.putExtra("pnid", pyzeNotificationId);
                buttonIntent.putExtra("a_type", b.actionType);
                buttonIntent.putExtra("a_info", b.actionInfo);
                PendingIntent buttonClickIntent = PendingIntent.getBroadcast(context, pyzeNotificationId+(counter++) , buttonIntent, PendingIntent.FLAG_ONE_SHOT);
                builder.addAction(0, b.buttonName, buttonClickIntent);
            }
        }

        // The same flags as the pre-26 path: dismiss on tap, plus default sound and vibration.
        Notification notification = builder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        if(mNotificationManager!=null){
            mNotificationManager.notify(pyzeNotificationId,notification);
        }
    }

    /**
     * Builds the content-tap broadcast. FLAG_ONE_SHOT lets it fire once, and using the bare
     * notification id as request code keeps it apart from the button intents, which start at id
     * plus 1.
     */
    private static PendingIntent getNotificationPendingIntent(Context context, String messageId, String campaignId, int pyzeNotificationId, String actionType, String actionInfo) {
        Intent intent = new Intent(context, PyzePushTrackingReceiver.class);
        intent.putExtra("mid", messageId);
        intent.putExtra("cid", campaignId);
        intent.putExtra("pnid", pyzeNotificationId);
        intent.putExtra("a_type", actionType);
        intent.putExtra("a_info", actionInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getBroadcast(context,pyzeNotificationId,intent, PendingIntent.FLAG_ONE_SHOT);
    }





}
