package com.valravik.android;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.valravik.android.constants.Constants;
import com.valravik.android.inapp.PyzeInAppMessagesManager;
import com.valravik.android.inapp.dto.CustomMessage;
import com.valravik.android.inapp.templates.ui.InAppNotificationTemplateDialogFragment;
import com.valravik.android.push.IPyzePushListener;
import com.valravik.android.push.PushManager;
import com.valravik.android.push.dto.PyzePushMessage;
import com.valravik.android.service.PyzeException;
import com.valravik.android.service.PyzeRestAPI;
import com.valravik.android.utils.Log;

/**
 * Main entry point for the pyze analytics SDK. It has public api's for initialization,
 * in-app messages and push messages.
 * 
 *<p>
 *<pre>
 *{@code
 ***************Initializing Pyze**************
 *Initialize Pyze:
 *Pyze.initialize(this);
 *
 *Pyze.initialize(this, "PyzelogLevelDebug");
 *      
 *Pyze.initialize(this, "https://server.example", "xxxxxx-yyyy-zzzz-sfds-sdjfhsdfhs");
 **************Initialized Pyze**************
 *
 **************Push**************
 *Pyze.registerForPushNotification(pyzePushListener);
 * 
 *Pyze.showPushNotification(pyzeMessage);
 * 
 *Pyze.notifyPushOpened(pyzeMessage);
 **************Push**************
 *
 **************Identity**************
 *PyzeIdentity.setUserIdentifer("user@mail.example");
 * 
 *PyzeIdentity.resetUserIdentifer();
 * 
 *HashMap<String, Object> map = new HashMap<String, Object>();
 *map.put("user", "sample");
 *map.put("height", 4);
 *map.put("frust", 10.4);
 *PyzeIdentity.postTraits(map);
 **************Identity**************
 *
 **************Timer**************
 *Pyze.getTimerReference();
 **************Timer**************
 *
 *}
 *</pre>
 *</p>
 */
public class Pyze {

  public static void initializeEvents(Application application) {
    PyzeManager.initializeEvents(application);
  }

  public static void initialize(Application application) {
    // Without an explicit level, "PyzelogLevelMinimal" is used.
    PyzeManager.initialize(application, "PyzelogLevelMinimal");
  }

  public static void initialize(Application application, String loglevel) {
    PyzeManager.initialize(application, loglevel);
  }

  public static void initialize(Application application, String serverUrl, String pyzeKey) {
    PyzeRestAPI.setServerUrl(serverUrl);
    PyzeManager.initialize(application, Log.getCurrentLogLevel(), pyzeKey);
  }

  public static double getTimerReference() {
    return PyzeMetrics.getTimerReference();
  }

  /**
   * Get Pyze app instance Id
   * @return
   */
  public static String getPyzeAppInstanceId() {
    return PyzeManager.getPyzeAppInstanceId();
  }

  /**
   * 
   * @param activity
   * @param onButtonClickListener
   */
  public static void showInAppNotificationUI(Activity activity, InAppNotificationTemplateDialogFragment.OnButtonClickListener onButtonClickListener) {
    // A PyzeException is only printed here; the caller gets no error and no return value.
    try {
      // A null custom message is passed, so only the Unread type is shown, with no caller-supplied
      // colors.
      PyzeManager.displayNotification(Constants.PyzeInAppMessageType.PyzeInAppTypeUnread, null, activity, onButtonClickListener);
    } catch (PyzeException e) {
      e.printStackTrace();
    }
  }

  /**
   * 
   * @param activity
   * @param tabType
   * @param textColor
   * @param btnColor
   * @param bgColor
   * @param navBarColor
   * @param onButtonClickListener
   */
  @Deprecated
  public static void showInAppNotificationUI(Activity activity, Constants.PyzeInAppMessageType tabType, String textColor, String btnColor, String bgColor, String navBarColor, InAppNotificationTemplateDialogFragment.OnButtonClickListener onButtonClickListener) {
    // The type is set both on the message and as the first argument, so the two always agree.
    CustomMessage customMsg = new CustomMessage();
    customMsg.type = tabType;
    customMsg.buttonTextColor = textColor;
    customMsg.buttonBackgroundColor = btnColor;
    customMsg.backgroundColor = bgColor;
    customMsg.navigationBarColor = navBarColor;
    try {
      PyzeManager.displayNotification(tabType, customMsg, activity, onButtonClickListener);
    } catch (PyzeException e) {
      e.printStackTrace();
    }
  }

  /**
   * 
   * @param activity
   * @param tabType
   * @param navBarColor
   * @param onButtonClickListener
   */
  public static void showInAppNotificationUI(Activity activity, Constants.PyzeInAppMessageType tabType, String navBarColor, InAppNotificationTemplateDialogFragment.OnButtonClickListener onButtonClickListener) {
    // Only the navigation bar color is set; the other color fields keep their CustomMessage
    // defaults.
    CustomMessage customMsg = new CustomMessage();
    customMsg.type = tabType;
    customMsg.navigationBarColor = navBarColor;
    try {
      PyzeManager.displayNotification(tabType, customMsg, activity, onButtonClickListener);
    } catch (PyzeException e) {
      e.printStackTrace();
    }
  }

  /**
   * 
   * @param activity
   */
  public static void closeInAppMessageDialog(Activity activity) {
    PyzeManager.closeInAppMessageDialog(activity);
  }

  public static void countNewUnFetched(PyzeInAppMessagesManager.GetMessageCountListener getMessageCountListener) {
    // Failures are only printed, so the caller cannot tell an error from a pending result.
    try {
      PyzeManager.getUnreadMsgCount(getMessageCountListener);
    } catch (PyzeException e) {
      e.printStackTrace();
    }
  }

  /**
   * 
   * @param tabType
   * @param getMetaDataListener
   */
  public static void getMessageHeadersForType(Constants.PyzeInAppMessageType tabType, PyzeInAppMessagesManager.GetMetadataListener getMetaDataListener) {
    try {
      PyzeManager.getMetadataForGivenType(tabType, getMetaDataListener);
    } catch (PyzeException e) {
      e.printStackTrace();
    }
  }

  /**
   * 
   * @param campainId
   * @param messageId
   * @param getMessageListener
   */
  public static void getMessageWithContentID(String campainId, String messageId, PyzeInAppMessagesManager.GetMessageListener getMessageListener) {
    try {
      PyzeManager.getMessage(messageId, campainId, getMessageListener);
    } catch (PyzeException e) {
      e.printStackTrace();
    }
  }

  /**
   * Register for Pyze push notification
   */
  public static void registerForPushNotification(IPyzePushListener mPushListener) {
    PushManager.registerForPushNotification(mPushListener);
  }

  /**
   * 
   * @param pyzePushMessage
   */
  public static void showPushNotification(PyzePushMessage pyzePushMessage) {
    // The message must be non-null. A message missing either messageId or campaignId is dropped
    // without notice.
    if(!TextUtils.isEmpty(pyzePushMessage.messageId) && !TextUtils.isEmpty(pyzePushMessage.campaignId)) {
      PushManager.processAndShowNotificationMessage(PyzeManager.getContext(), pyzePushMessage);
    } else {
      return;
    }
  }

  /**
   * 
   * @param pyzePushMessage
   */
  public static void notifyPushOpened(PyzePushMessage pyzePushMessage) {
    // Same rule as for showing: both IDs must be non-empty, or nothing is reported.
    if(!TextUtils.isEmpty(pyzePushMessage.messageId) && !TextUtils.isEmpty(pyzePushMessage.campaignId)) {
    // The action is always reported as "clicked", whatever the user did.
    PushManager.notifyPyzeForPushAction(pyzePushMessage.messageId, pyzePushMessage.campaignId, "clicked");
    } else {
      return;
    }
  }

  /**
   * allow active user to opt out of data collection
   * @param pyzeOptOut
   */
  public static void setUserOptOut(boolean pyzeOptOut) {
    PyzeManager.setUserOptOut(pyzeOptOut);
  }

  /**
   * allow active user to delete its data
   * @param pyzeUserDelete
   */
  public static void deleteUser(boolean pyzeUserDelete) {
    PyzeManager.deleteUser(pyzeUserDelete);
  }

  /**
   * 
   * @param deviceID
   */
  public static void setPushToken(String deviceID) {
    // The token is forwarded as an FCM registration.
    PyzeManager.sendFCMRegistration(deviceID);
  }
  
  /**
   * A plain data holder whose fields are all public and unvalidated; buttonId identifies the
   * clicked button.
   */
  public static class InAppStatus {
    public boolean status;
    public String mId; // id of the in app
    public String cId; // cid of the message
    public String title; // title of the In app
    public int buttonId; // button that was clicked
    public String deeplinkUrl; // link under the primary button
  }
}
