package com.valravik.android.push;

import com.valravik.android.push.dto.PyzePushMessage;

/**
 * Set through Pyze.registerForPushNotification, it gets every push instead of the SDK showing it.
 */
public interface IPyzePushListener {
    void onPushNotificationReceived(PyzePushMessage pyzePushMessage);
}
