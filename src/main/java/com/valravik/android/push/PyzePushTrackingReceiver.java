package com.valravik.android.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Gets the taps on a push notification and its buttons: it reports the action, dismisses the
 * notification and opens the link, or the app when there is none.
 */
public class PyzePushTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionType = intent.getStringExtra("a_type");
        String actionInfo = intent.getStringExtra("a_info");
        PushManager.notifyPyzeForPushAction(intent.getStringExtra("mid"), intent.getStringExtra("cid"),
                actionType == null ? "clicked" : actionType);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(intent.getIntExtra("pnid", 0));
        }

        Intent open = TextUtils.isEmpty(actionInfo)
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(actionInfo));
        if (open != null) {
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(open);
        }
    }
}
