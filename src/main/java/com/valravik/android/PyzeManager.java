/*
 * Runs the analytics agent's startup and its background reporting. Each initialization stores the
 * app key and then takes one of two paths: on first run it posts an install record, and on later
 * runs it checks for key, version and OS changes. It then posts launch state, activity-period
 * traits, launch counts and usage-day traits, and syncs cached data. Nearly all state is static
 * and shared: the application reference, the sentinel-initialized last-seen strings, the in-memory
 * screen time and a one-slot in-app message queue, all backed by flags and counters in
 * PyzeLocalStore. Posts go through PyzePost.save with schema "i" for the install model, "t" for
 * traits and "s" for state transitions, and every successful "t" post stamps "t-msSince1970",
 * which daysSinceCalled reads. In-app requests made before sIsPyzeInitialized turns true are held
 * and shown later; the class also forwards message queries to PyzeInAppMessagesManager and records
 * opt-out and delete requests.
 */
package com.valravik.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.valravik.android.constants.Constants;
import com.valravik.android.db.PyzeLocalStore;
import com.valravik.android.db.PyzeStorageEntity;
import com.valravik.android.events.dto.CommonModel;
import com.valravik.android.events.dto.InstallModel;
import com.valravik.android.events.dto.TraitsModel;
import com.valravik.android.inapp.PyzeInAppMessagesManager;
import com.valravik.android.inapp.common.Utility;
import com.valravik.android.inapp.dto.CustomMessage;
import com.valravik.android.inapp.dto.MetadataList;
import com.valravik.android.inapp.templates.ui.InAppNotificationTemplateDialogFragment;
import com.valravik.android.log.PyzeActivityLog;
import com.valravik.android.service.PyzeException;
import com.valravik.android.service.PyzeRestAPI;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.utils.Log;
import com.valravik.android.utils.PlatformDependentUtils;
import com.valravik.android.utils.PyzeNetworkListner;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PyzeManager implements PyzeNetworkListner.PyzeNetworkStatus {

    /**
     * Last reported GMT activity period, as "hour-day-month-year-week-quarter". The all-zero value
     * is a sentinel for not loaded or never recorded: sentAllLastSeenYet then reloads it from
     * "alastSeen", and sendLastSeenHelper treats every period as new. clearDataForOldPyzeAppKey
     * resets it to this sentinel.
     */
    private static String aLastSeen = "0-0-0-0-0-0";
    /**
     * Last reported device-local hour, as "year-month-day-hour". The all-zero value is the same
     * kind of not-loaded sentinel and is reloaded from "localHourActive".
     */
    private static String localHourActive = "0-0-0-0";
    /**
     * Set by initializeEvents or initialize and read by getContext. Until it is set, getContext
     * returns null, so nothing here can reach preferences or post data.
     */
    private static Application application;
    public static boolean isAppPausedFlag = false;

    /**
     * Seconds of screen time gathered in memory by addAggregateScreenFlowTime.
     * sendActivationTraits adds them to the stored "aggregateSecondsScreenTime" total and resets
     * this to 0, and a key change also zeroes it.
     */
    private static double totalAggregateScreenFlowTime;

    /**
     * Only adds to the in-memory value. Nothing is persisted until sendActivationTraits runs, so
     * time added after that method's last run lives only in this field.
     */
    public static void addAggregateScreenFlowTime(double seconds) {
        totalAggregateScreenFlowTime += seconds;
    }

    /**
     * Key that was stored before the current initialize call saved the new one.
     * checkForPakChangeAndUpdate compares against it, and an empty value means there was no
     * earlier key, so no reset happens.
     */
    private static String oldPAK = "";
    /**
     * Set to true by checkForPakChangeAndUpdate when it detects a key change.
     */
    private static boolean flagOldPyzeKey = false;

    /**
     * Registration token held until initialize finishes. initialize then posts it through
     * sendFCMRegistration and sets it back to null, so it is sent once.
     */
    public static String fcmToken;

    /**
     * Turns true on a returning launch, or on a first launch only after the install post succeeds;
     * a key change sets it back to false. While it is false, displayNotification queues requests
     * and getPyzeAppInstanceId returns "".
     */
    public static boolean sIsPyzeInitialized = false;

    public static String copyright() {
        Log.i(Constants.COPYRIGHT_MSG);
        return Constants.COPYRIGHT_MSG;
    }

    /**
     * Stores the application even when initialization is skipped, so getContext keeps working
     * after a repeated call. The full initialize runs only while sIsPyzeInitialized is false, and
     * it uses the current log level.
     */
    static void initializeEvents(Application appInstance) {
        application = appInstance;
        if (shouldInitializePyze()) {
            initialize(appInstance, Log.getCurrentLogLevel());
        }
    }

    /**
     * @param appInstance: Application instance
     * @param logLevel: log level to enable
     */
    static void initialize(Application appInstance, String logLevel) {
        // An empty server URL in the manifest metadata leaves PyzeRestAPI's server setting
        // unchanged.
        String serverUrl = PyzeMetrics.getMetaDataString(appInstance, PyzeMetrics.META_SERVER_URL);
        if (!serverUrl.isEmpty()) {
            PyzeRestAPI.setServerUrl(serverUrl);
        }
        // The key read from the manifest goes to the three-argument initialize, which stores it.
        String apiKey = PyzeMetrics.getPyzeAppKeyFromManifest(appInstance);
        initialize(appInstance, logLevel, apiKey);
    }

    /**
     * Stores the given key, turns on logging and runs the instance initialize. If a different key
     * was stored before this call, checkForPakChangeAndUpdate treats the new one as a key change
     * on a returning launch.
     */
    static void initialize(Application appInstance, String logLevel, String apiKey) {

        // The application must be set before enableLogs and the instance initialize, because both
        // reach preferences and metadata through getContext.
        application = appInstance;
        // The stored key is read before it is overwritten, so checkForPakChangeAndUpdate can later
        // compare the previous key with the new one.
        oldPAK = PyzeMetrics.getPyzeAppKey(appInstance);
        PyzeMetrics.savePyzeAppKey(appInstance, apiKey);
        enableLogs(logLevel);

        // Permission failures thrown by the instance initialize are only printed. A missing
        // INTERNET permission stops everything. A missing ACCESS_NETWORK_STATE permission stops
        // only after the usage traits task has started, so the network listener, the pending token
        // and the cache sync are all skipped.
        try {
            new PyzeManager().initialize();
        } catch (PyzeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the flag decides. A first launch whose install post has not yet succeeded still reads
     * false here, so initializeEvents can run initialization again.
     */
    private static boolean shouldInitializePyze() {
        if (sIsPyzeInitialized) {
            return false;
        }
        return true;
    }

    /**
     * Posts a traits payload that holds the registration token together with any activity periods
     * sendLastSeenHelper reports as new. An empty or null token posts nothing. getContext must
     * already return a context.
     */
    public static void sendFCMRegistration(String token) {
        try {
            TraitsModel traitsModel = TraitsModel.getInstance(getContext());
            JSONObject analyticsProperties = new JSONObject();

            if (!TextUtils.isEmpty(token)) {
                // Called before the token is added, so one properties object carries both the
                // period keys and the token. The call also advances the stored last-seen values,
                // even if the post later fails.
                sendLastSeenHelper(analyticsProperties);
                // The token is stored so saveDeviceTraits can resend it with later device-traits
                // posts.
                PyzeLocalStore.getInstance().saveToPreferences("fcmToken", token);
                analyticsProperties.put("registrationToken", PyzeMetrics.getJSONObject(token));
                PyzePost.save(getContext(),
                        "t",
                        traitsModel.toJson(getContext())
                                .put("properties", analyticsProperties),
                        new PyzePost.PyzePyzeServiceResponseListener() {

                            @Override
                            public void handleResponse(PyzeRestAPIResponse response) {
                                if (response == null || response.isFailed()) {
                                    Log.e("Some problem occured. Please follow the setup instructions.");
                                } else {
                                    // Stamping "t-msSince1970" on success restarts the one-day
                                    // window that daysSinceCalled checks before device traits are
                                    // sent again.
                                    PyzeLocalStore.getInstance().saveToPreferences("t-msSince1970", System.currentTimeMillis());
                                    if (response.getStatusCode() > 0) {
                                        Log.d("gcmRegisteration Saved. status code:" + response.getStatusCode());
                                    }
                                }
                            }
                        },
                        false
                );
            }
        } catch (JSONException e) {
            Log.e("Error while saving device traits", e);
        }
    }


    /**
     * Runs the launch sequence in this order: permission checks, then first-launch or
     * returning-launch work, then activity logging, launch counts, usage traits, the network
     * listener, the pending token and the cached-data sync. Throws PyzeException with code 1001 or
     * 1003 when a required permission is missing.
     */
    private void initialize() throws PyzeException {
        // Checked before anything is stored or posted, so a missing INTERNET permission leaves no
        // install flag and queues no posts.
        if (PackageManager.PERMISSION_GRANTED != getContext().getPackageManager().checkPermission("android.permission.INTERNET", getContext().getPackageName())) {
            throw new PyzeException(1001, "Add android.permission.INTERNET permission in your app's manifest file");
        }

        try{
            // Called only to see whether the OS version parses. The result is dropped and a
            // NumberFormatException is swallowed, so startup continues.
            PyzeMetrics.getOSVersionSDK();
        } catch (NumberFormatException nfe) {
            // an unparsable OS version is ignored here
        }


        // firstLaunch writes "installed" before its post, so a failed install post still puts the
        // device on the returning path at the next launch.
        boolean isInstalled = PyzeLocalStore.getInstance().getFromPreferences("installed", false);
        if(!isInstalled){
            // On a first launch the install record goes first, then device traits and activity
            // periods. sIsPyzeInitialized stays false here; firstLaunch's callback sets it.
            firstLaunch(getContext());
            sendDeviceTraits();
            sendIfNotSentYet();
        } else{
            sIsPyzeInitialized = true;

            // Must run before sendIfNotSentYet and checkVersions. A key change clears all local
            // data and re-sends the install record, and the later steps then work from that
            // cleared state.
            checkForPakChangeAndUpdate();
            sendIfNotSentYet();
            // firstLaunch stored the current build code, build name and OS level, so this posts
            // only when one of them has changed since.
            checkVersions(getContext());

            // Posts the launch state transition. On a first launch, firstLaunch's callback does
            // this instead.
            logStateFromAspect("l");

            // A key change leaves the SDK uninitialized until firstLaunch's install post succeeds,
            // which then shows the queued request.
            if (sIsPyzeInitialized) {
                showQueuedInAppMessage();
            }

            //send device traits but just once a day
            if(daysSinceCalled(1, "t", getContext())) {
                // Runs only when daysSinceCalled finds no successful traits post yet, or at least
                // 86,400,000 ms since the last one. First launches send device traits without this
                // gate.
                sendDeviceTraits();
            }
        }

        // log activities
        PyzeActivityLog.getInstance().initialize(application);

        // check launch activation traits
        sendLaunchActivation(getContext());

        // send usage traits
        new UsageTraitsTask().execute();

        // This check comes only after launch counts and usage traits are already under way. A
        // missing ACCESS_NETWORK_STATE permission therefore lets those posts go out but skips the
        // listener, the pending token and the cache sync below.
        if (PackageManager.PERMISSION_GRANTED != getContext().getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE", getContext().getPackageName())) {
            throw new PyzeException(1003,
                    "Add android.permission.ACCESS_NETWORK_STATE permission in your app's manifest file");
        }

        //register a network status listener
        PyzeNetworkListner.RegisterPyzeNetworkListner(application, this);

        // if there is a pending fcm token, then post it to server
        if (fcmToken != null) {
            // A token parked in fcmToken before the context existed is posted here, then cleared
            // so it is not sent twice.
            sendFCMRegistration(fcmToken);
            fcmToken = null;
        }

        // Sends data that PyzeStorageEntity cached earlier; onChangeNetwork repeats this whenever
        // connectivity returns.
        PyzeStorageEntity.syncCachedDataWithServer(getContext());

        Log.i("Pyze SDK initialized.");


    }

    /**
     * The advertising id arrives through a callback, so the traits post happens whenever
     * PlatformDependentUtils calls back, not before this method returns. The id is written into
     * the shared TraitsModel before saveDeviceTraits serializes it.
     */
    private void sendDeviceTraits() {
        PlatformDependentUtils.getAdvertisingId(getContext(), new PlatformDependentUtils.AdvertisingIdCallback() {
            @Override
            public void onAdvertisingIdReceived(String advertisingId) {
                TraitsModel.getInstance(getContext()).contextModel.device.advertisingId = advertisingId;
                saveDeviceTraits(getContext());
            }
        });
    }

    /**
     * Compares the key stored before this initialization with the key now stored. A difference
     * wipes local data, resets the in-memory state, clears the initialized flag and re-sends
     * install and traits tagged with the previous key. Example: previous "A" and current "B "
     * trims to "B", which differs, so the reset runs; with no previous key, nothing happens.
     */
    private void checkForPakChangeAndUpdate() {
        String currentPAK = PyzeMetrics.getPyzeAppKey(getContext());

        if (!oldPAK.isEmpty() && !oldPAK.equals(currentPAK.trim())) {
            flagOldPyzeKey = true;
            // Cleared so displayNotification queues in-app requests until the re-sent install post
            // succeeds and firstLaunch's callback sets the flag again.
            sIsPyzeInitialized = false;
            // Clearing comes first so that the install flag, versions and counters written by the
            // firstLaunch call inside sendDataForNewPyzeAppKey survive. The key is saved again
            // right after the clear.
            clearDataForOldPyzeAppKey();
            PyzeMetrics.savePyzeAppKey(getContext(), currentPAK);
            sendDataForNewPyzeAppKey(oldPAK);
        }
    }

    /**
     * Resets what the activity-period, launch-count and usage-day logic depends on: the stored
     * preferences, both sentinel strings, the activity log and the in-memory screen time. The new
     * key therefore starts like a fresh install.
     */
    private void clearDataForOldPyzeAppKey() {
        PyzeLocalStore.getInstance().clearAllData();

        aLastSeen = "0-0-0-0-0-0";
        localHourActive = "0-0-0-0";

        PyzeActivityLog.getInstance().reset();

        totalAggregateScreenFlowTime = 0;
    }


    /**
     * Returns "" until the SDK counts as initialized. After that it returns a string that Utility
     * builds from both stored instance ids with the "pid" tag.
     */
    static String getPyzeAppInstanceId()  {
        return sIsPyzeInitialized ? Utility.getObfuscatedString(PyzeMetrics.getPyzeAppInstanceId(getContext()),
                PyzeMetrics.getPyzeAppInstanceId2(getContext()),
                "pid") : "";
    }


    /**
     * Detects upgrades by comparing the stored build code, build name and OS SDK level with the
     * current values. Each difference adds one property ("rv", "av" or "ov") and updates the
     * stored value; code and OS changes also post custom events with the old and new values. One
     * traits post carries all changes, and none is sent when nothing changed. Example: stored code
     * 7 and current 8 give "rv":"8" and a Pyze.AppVersionChanged event with oldVersion "7" and
     * newVersion "8".
     */
    private static void checkVersions(Context context) {
        JSONObject methodProperties = new JSONObject();
        try {
            int appBuildVersionCodeFromPreferences = PyzeLocalStore.getInstance().getFromPreferences("appBuildVersionCode", 0);
            int appBuildVersionCode = PyzeMetrics.getAppBuildVersionCode(context);
            // Stays null when nothing changed; a non-null model is the signal that a traits post
            // is needed.
            TraitsModel traitsModel = null;
            if (appBuildVersionCodeFromPreferences != appBuildVersionCode) {
                traitsModel = TraitsModel.getInstance(context);
                methodProperties.put("rv", String.valueOf(PyzeMetrics.getAppBuildVersionCode(context)));
                // The stored value is updated before the post, so a failed post does not report
                // the same version change again at the next launch.
                PyzeLocalStore.getInstance().saveToPreferences("appBuildVersionCode", PyzeMetrics.getAppBuildVersionCode(context));

                HashMap<String, Object> appVersionChangedMap = new HashMap<>();
                appVersionChangedMap.put("oldVersion", String.valueOf(appBuildVersionCodeFromPreferences));
                appVersionChangedMap.put("newVersion", String.valueOf(appBuildVersionCode));
                PyzeEvents.postCustomEventWithAttributes("Pyze.AppVersionChanged", appVersionChangedMap);
            }

            String appBuildVersionNameFromPreferences = PyzeLocalStore.getInstance().getStringFromPreferences("appBuildVersionName", "");

            if (!appBuildVersionNameFromPreferences.equals(PyzeMetrics.getAppBuildVersionName(context))) {
                if (traitsModel == null)
                    traitsModel = TraitsModel.getInstance(context);

                methodProperties.put("av", PyzeMetrics.getJSONObject(PyzeMetrics.getAppBuildVersionName(context)));
                PyzeLocalStore.getInstance().saveToPreferences("appBuildVersionName", PyzeMetrics.getAppBuildVersionName(context));
            }


            // A stored 0, the default, differs from the current level, so a missing saved value
            // reports an OS change.
            int savedOsVersion = PyzeLocalStore.getInstance().getFromPreferences("osVersion", 0);
            int currentOsVersion = PyzeMetrics.getOSVersionSDK();

            if(savedOsVersion != currentOsVersion){
                if(traitsModel == null){
                    traitsModel = TraitsModel.getInstance(context);
                }
                methodProperties.put("ov", PyzeMetrics.getOSVersion());
                PyzeLocalStore.getInstance().saveToPreferences("osVersion", PyzeMetrics.getOSVersionSDK());

                HashMap<String, Object> OSVersionChangedMap = new HashMap<>();
                OSVersionChangedMap.put("oldVersion", String.valueOf(savedOsVersion));
                OSVersionChangedMap.put("newVersion", String.valueOf(currentOsVersion));
                PyzeEvents.postCustomEventWithAttributes("Pyze.OSVersionChanged", OSVersionChangedMap);

            }

            if(traitsModel != null){

                PyzePost.save(context,
                        "t",
                        traitsModel.toJson(context)
                                .put("properties", methodProperties),
                        new PyzePost.PyzePyzeServiceResponseListener() {

                            @Override
                            public void handleResponse(PyzeRestAPIResponse response) {
                                if (response == null || response.isFailed()) {
                                    Log.e("Some problem occured. Please follow the setup instructions.");
                                } else {
                                    PyzeLocalStore.getInstance().saveToPreferences("t-msSince1970", System.currentTimeMillis());
                                    if (response.getStatusCode() > 0) {
                                        Log.d("Version Saved. status code:" + response.getStatusCode());
                                    }
                                }
                            }
                        },
                        false
                );
            } else{
                Log.d("Version already synced");
            }
        } catch (Exception e) {
            // Any exception is caught and logged, not only JSON errors, so a failing version check
            // never stops the launch sequence.
            Log.e("Error while saving device traits", e);
        }

    }

    /**
     * Marks the device installed; stores the current build code, build name, OS level and a
     * version marker; then posts the install record. Only a successful post sets
     * sIsPyzeInitialized, logs the launch state and shows a queued in-app message. A failed post
     * leaves the SDK uninitialized for this process.
     */
    private static void firstLaunch(Context context) {
        Log.d(" First Launch Called: " + context);

        // Written before the post, so initialize takes the returning-launch path next time even if
        // this post fails.
        PyzeLocalStore.getInstance().saveToPreferences("installed", true);

        //Install Schema
        JSONObject installModelJsonObject = PyzeStorageEntity.getAnyClassRelatedData(context, "i");
        // The value fetched from PyzeStorageEntity is kept only if building the install model
        // throws a JSONException; otherwise it is replaced here.
        try {
            installModelJsonObject = InstallModel.getInstance(context)
                    .toJson(context);

        } catch (JSONException e) {
            Log.e("Error while saving first install", e);
        }

        // Storing these values now means checkVersions finds no change until the app or the OS is
        // updated.
        PyzeLocalStore.getInstance().saveToPreferences("appBuildVersionCode", PyzeMetrics.getAppBuildVersionCode(context));
        PyzeLocalStore.getInstance().saveToPreferences("appBuildVersionName", PyzeMetrics.getAppBuildVersionName(context));
        PyzeLocalStore.getInstance().saveToPreferences("osVersion", PyzeMetrics.getOSVersionSDK());
        PyzeLocalStore.getInstance().saveToPreferences("pyzeVersion", "11");


        PyzePost.save(context, "i", installModelJsonObject, new PyzePost.PyzePyzeServiceResponseListener() {

            @Override
            public void handleResponse(PyzeRestAPIResponse response) {
                if (response == null || response.isFailed()) {
                    Log.e("Some problem occured. Please follow the setup instructions.");
                } else {
                    if (response.getStatusCode() > 0) {
                        Log.d("firstLaunch Saved. status code:" + response.getStatusCode());
                    }

                    // Set only after the server accepted the install, so displayNotification holds
                    // requests until this point.
                    sIsPyzeInitialized = true;
                    logStateFromAspect("l");

                    showQueuedInAppMessage();
                }
            }
        }, false);



    }

    /**
     * Shows the in-app request that displayNotification queued before initialization, then
     * empties the queue. Called once the SDK counts as initialized.
     */
    private static void showQueuedInAppMessage() {
        // The activity field doubles as the "request queued" marker; type, message and listener
        // matter only while it is non-null.
        if(PyzeManager.inAppMessageContext != null){
            try {
                // sIsPyzeInitialized is already true at both call sites, so displayNotification
                // shows the request instead of queueing it again.
                PyzeManager.displayNotification(
                        inAppMessageType,
                        inAppMessageCustomMessage,
                        inAppMessageContext,
                        inAppMessageListener
                        );
            } catch (PyzeException e) {
                e.printStackTrace();
            }
            // Cleared whether or not displaying threw, so each queued request is attempted once.
            PyzeManager.inAppMessageContext = null;
            inAppMessageType = null;
            inAppMessageCustomMessage = null;
            inAppMessageListener = null;
        }
    }

    /**
     * Posts the full device traits. The stored registration token goes under "properties" only
     * when the value returned by PyzeMetrics.getJSONObject is non-empty; otherwise the traits are
     * posted without properties.
     */
    private static void saveDeviceTraits(Context context) {
        JSONObject analyticsProperties = new JSONObject();

        try {
            JSONObject traitsModelJsonObject = TraitsModel.getInstance(context)
                    .toJson(context);

            // Reads the stored token, not the static fcmToken field, which this local variable
            // hides.
            String fcmToken  = PyzeLocalStore.getInstance().getStringFromPreferences("fcmToken", "");
            fcmToken =  PyzeMetrics.getJSONObject(fcmToken);


            if(!TextUtils.isEmpty(fcmToken)){
                analyticsProperties.put("registrationToken", fcmToken);
                traitsModelJsonObject.put("properties", analyticsProperties);
            }


            PyzePost.save(context,
                    "t",
                    traitsModelJsonObject,
                    new PyzePost.PyzePyzeServiceResponseListener() {

                        @Override
                        public void handleResponse(PyzeRestAPIResponse response) {
                            if (response == null || response.isFailed()) {
                                Log.e("Some problem occured. Please follow the setup instructions.");
                            } else {
                                PyzeLocalStore.getInstance().saveToPreferences("t-msSince1970", System.currentTimeMillis());
                                if (response.getStatusCode() > 0) {
                                    Log.d("Traits Saved. status code:" + response.getStatusCode());
                                }
                            }
                        }
                    },
                    false
            );
        } catch (JSONException e) {
            Log.e("Error while saving device traits", e);
        }
    }

    /**
     * Adds device state to the model's properties: orientation, brightness, battery state and
     * level, and Wi-Fi SSID and BSSID when reachability reports "w". The result is posted as
     * schema "s" with no response listener, so failures are not logged here.
     */
    private static void logStateTransition(CommonModel commonModel, String newState, Context context) {
        try {
            commonModel.getProperties().put("newState", PyzeMetrics.getJSONObject(newState));
            commonModel.getProperties().put("orientation", String.valueOf(PyzeMetrics.getOrientation(context)));
            commonModel.getProperties().put("brightness", PyzeMetrics.getBrightness(context));
            int batteryState = PyzeMetrics.getBatteryState(context);
            commonModel.getProperties().put("batteryState", String.valueOf(batteryState));
            float batteryLevel = PyzeMetrics.getBatteryLevel(context);
            commonModel.getProperties().put("batteryLevel", PyzeMetrics.concatDigits(batteryLevel,1));
            String reachability = PyzeServiceReachability.getReachability(context);
            if (reachability.equals("w")) {
                String currentWiFiSSID = PyzeMetrics.getCurrentWiFiSSID(context);
                commonModel.getProperties().put("cssid", PyzeMetrics.getJSONObject(currentWiFiSSID));
                String currentWiFiBSSID = PyzeMetrics.getCurrentWiFiBSSID(context);
                commonModel.getProperties().put("cbssid", PyzeMetrics.getJSONObject(currentWiFiBSSID));
            }
            PyzePost.save(context,
                    "s",
                    commonModel.toJson(context),
                    null, false);

        } catch (JSONException e) {
            Log.e("Error while saving activity states", e);
        }
    }


    /**
     * Starts the background period computation only when neither the stored GMT hour string nor
     * the local hour string matches now. The task then posts whatever periods changed.
     */
    private static void sendIfNotSentYet() {
        if (!sentAllLastSeenYet()) {
            new SendAllLastSeen().execute();
        }
    }

    /**
     * Returns true when activity for the current hour was already recorded, either as the GMT
     * "hour-day-month-year-week-quarter" string or as the local "year-month-day-hour" string. If
     * either field is still the sentinel after reloading from preferences, it returns false, so a
     * device with no stored history starts the task.
     */
    private static Boolean sentAllLastSeenYet(){
        if(aLastSeen.equals("0-0-0-0-0-0")){
            aLastSeen = PyzeLocalStore.getInstance().getStringFromPreferences("alastSeen", "0-0-0-0-0-0");
            Log.d("alastSeenFromPrefs :" + aLastSeen);
        }

        if(aLastSeen.equals("0-0-0-0-0-0")){
            return false;
        }

        if(localHourActive.equals("0-0-0-0")){
            localHourActive = PyzeLocalStore.getInstance().getStringFromPreferences("localHourActive", "0-0-0-0");
            Log.d("Local Hour SeenFromPrefs :" + localHourActive);
        }

        if(localHourActive.equals("0-0-0-0")){
            return false;
        }


        //get states to check
        Calendar calendar = Calendar.getInstance(Locale.US);
        // The week rules, time zone and formats must match sendLastSeenHelper; otherwise the
        // string built here could never equal the one that method stored.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setMinimalDaysInFirstWeek(7);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

        SimpleDateFormat dateFormat = new SimpleDateFormat("M", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String month = dateFormat.format(calendar.getTime());


        SimpleDateFormat dateFormatWithDash = new SimpleDateFormat("H-d-M-yyyy", Locale.US);
        dateFormatWithDash.setTimeZone(TimeZone.getTimeZone("GMT"));
        int weekNum = calendar.get(Calendar.WEEK_OF_YEAR);
        // Pads the week number to two digits, so week 5 becomes "05", the same form
        // sendLastSeenHelper stores.
        String weekNumString = new DecimalFormat("00").format(weekNum);

        // Maps month 1-12 to quarter 1-4; month 11 gives (11-1)/3+1 = 4.
        String quarter = String.valueOf((Integer.parseInt(month) - 1) / 3 + 1);

        String lSeen = dateFormatWithDash.format(calendar.getTime()) +
                "-" + weekNumString +
                "-" + quarter;

        if(lSeen.equals(aLastSeen)){
            return true;
        }

        // The local hour uses the device's default time zone, unlike the GMT string above; a match
        // on either one counts as already sent.
        Calendar localHourCalendar = Calendar.getInstance(Locale.US);
        SimpleDateFormat localhourFormat = new SimpleDateFormat("yyyy-M-d-H", Locale.US);
        String localHourFormatString = localhourFormat.format(localHourCalendar.getTime());

        if(localHourFormatString.equals(localHourActive)){
            return  true;
        }

        return false;
    }





    /**
     * Returns true when enough time has passed since the schema's last successful post, read from
     * "<schemaType>-msSince1970". A stored 0 (never posted), or nbrOfDays of 0 or less, also
     * returns true. Example: 1 day needs at least 86,400,000 ms, so 23 hours after the last post
     * it returns false.
     */
    private static Boolean daysSinceCalled(int nbrOfDays, String schemaType, Context context) {
        boolean daysMet = true;
        long lastSentTimestamp = PyzeLocalStore.getInstance().getFromPreferences(schemaType + "-msSince1970", 0L);
        if(nbrOfDays > 0 && lastSentTimestamp != 0) {
            long currentTimestamp = System.currentTimeMillis();
            // The long literal keeps nbrOfDays times the day length in long arithmetic.
            daysMet = (currentTimestamp - lastSentTimestamp) >= nbrOfDays * 86400000L;
        }
        return daysMet;
    }


    /**
     * "l" builds the launch payload and "b" the background payload from PyzeActivityLog; any other
     * state posts the plain screen model. With no application set, it logs an error and posts
     * nothing.
     */
    public static void logStateFromAspect(String newState) {
        CommonModel commonModel;

        Context context = PyzeManager.getContext();
        if(context != null) {
            // The screen-type model is the base for every state, including states other than "l"
            // and "b".
            commonModel = CommonModel.getInstanceForType(context, Constants.SCREEN);

            if("l".equals(newState)) {
                Log.i("State : launch");
                commonModel = PyzeActivityLog.getInstance().getLauchStatePayload(commonModel);
            } else if("b".equals(newState)) {
                Log.i("State : background");
                commonModel = PyzeActivityLog.getInstance().getBackgroundStatePayload(commonModel);
            }

            logStateTransition(commonModel, newState, context);
        } else {
            Log.e("Pyze Android Agent", "You must call Pyze.initialize() function only in the launcher activity of your application.");
        }
    }

    /**
     * Returns null, with error logs, until initializeEvents or initialize has stored the
     * application. Callers that use the result without a null check depend on that having happened
     * first.
     */
    public static Context getContext() {
        if(application != null) {
            return application.getApplicationContext();
        } else {
            Log.d("Application context is null");
            Log.e("You must call Pyze.initialize() function only in the launcher activity of your application.");
            return null;
        }
    }


    /**
     * Compares the current GMT period string with aLastSeen field by field and adds one property
     * for each period that changed: hourly, daily, monthly, weekly and quarterly activity. It adds
     * local hour activity when the device-local hour changed, then stores both new values. It is
     * synchronized because background tasks and sendFCMRegistration both call it, and it updates
     * the shared static fields. With the sentinel "0-0-0-0-0-0", every field differs, so all five
     * GMT period keys are added.
     */
    static synchronized void sendLastSeenHelper(JSONObject methodProperties) throws JSONException{
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setMinimalDaysInFirstWeek(7);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

        SimpleDateFormat dateFormat = new SimpleDateFormat("M", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String month = dateFormat.format(calendar.getTime());


        SimpleDateFormat dateFormatWithDash = new SimpleDateFormat("H-d-M-yyyy", Locale.US);
        dateFormatWithDash.setTimeZone(TimeZone.getTimeZone("GMT"));
        int weekNum = calendar.get(Calendar.WEEK_OF_YEAR);
        NumberFormat nf = DecimalFormat.getInstance(Locale.US);
        ((java.text.DecimalFormat) nf).applyPattern("00");
        String weekNumString =  nf.format(weekNum);
        String quarter = String.valueOf((Integer.parseInt(month) - 1) / 3 + 1);

        // hour-day-month-year-week-quarter
        String lSeen = dateFormatWithDash.format(calendar.getTime()) +
                "-" + weekNumString +
                "-" + quarter;


        // Index 0 is the hour, 1 the day, 2 the month, 3 the year, 4 the week and 5 the quarter;
        // parts holds the previous values and diffparts the current ones.
        String parts[] = aLastSeen.split("-");
        String diffparts[] = lSeen.split("-");

        //LocalActivityHour
        Calendar localHour = Calendar.getInstance(Locale.US);
        SimpleDateFormat localHourFormat = new SimpleDateFormat("yyyy-M-d-H", Locale.US);
        String localHourFormatString = localHourFormat.format(localHour.getTime());

        // Reported and stored only when the device-local hour string differs from the last one
        // recorded.
        if(!localHourFormatString.equals(localHourActive)){
            methodProperties.put("localHourActivity", localHourFormatString);
            localHourActive = localHourFormatString;
            PyzeLocalStore.getInstance().saveToPreferences("localHourActive", localHourFormatString);
        }

        // Hourly Activity
        if(!lSeen.equals(aLastSeen)) {
            //year-month-day-hour
            String timeLSeen = diffparts[3] + "-" +
                    diffparts[2] + "-" +
                    diffparts[1] + "-" +
                    diffparts[0];
            // Reorders the GMT fields into year-month-day-hour; for example, hour 14, day 3, month
            // 7 and year Y give "Y-7-3-14".
            methodProperties.put("hourlyActivity", timeLSeen);
        }


        // Daily Activity
        if(!(parts[1].equals(diffparts[1])) || !(parts[2].equals(diffparts[2])) || !(parts[3].equals(diffparts[3]))){
            // A new day is any change in day, month or year, so the same day number in a different
            // month still counts as new.
            String timeLSeen = diffparts[3] + "-" + diffparts[2] + "-" + diffparts[1];
            methodProperties.put("dailyActivity", timeLSeen);
        }


        // Monthly Activity
        if(!(parts[3].equals(diffparts[3])) || !(parts[2].equals(diffparts[2]))){
            // Sent as year-month, for example "Y-7".
            String timeLSeen = diffparts[3] + "-" + diffparts[2];
            methodProperties.put("monthlyActivity", timeLSeen);
        }

        // Weekly Activity
        if(!(parts[3].equals(diffparts[3])) || !(parts[4].equals(diffparts[4]))){

            // A week number above 51 while the month is 1 means the January days before the first
            // Monday. The week's year is lowered by one so the pair names the year that week
            // belongs to: week 52 in month 1 of year Y is sent as "(Y-1)-52".
            String weekYear = diffparts[3];
            if ((Integer.parseInt(diffparts[4]) > 51) && (Integer.parseInt(diffparts[2]) == 1)) {
                // handle the crossing of year boundary
                weekYear = Integer.toString(Integer.parseInt(diffparts[3]) - 1);
            }

            String timeLSeen = weekYear + "-" + diffparts[4];
            methodProperties.put("weeklyActivity", timeLSeen);
        }

        // Quarterly Activity
        if(!(parts[3].equals(diffparts[3])) || !(parts[5].equals(diffparts[5]))){
            // Sent as year-quarter; month 11 in year Y gives "Y-4".
            String timeLSeen = diffparts[3] + "-" + diffparts[5];
            methodProperties.put("quarterlyActivity", timeLSeen);
        }

        // Stored even when nothing changed, so the in-memory and saved values always equal the
        // last computed hour.
        aLastSeen = lSeen;
        PyzeLocalStore.getInstance().saveToPreferences("alastSeen", lSeen);
    }



    /**
     * Counts launches in "numLaunches" up to 11 and posts a traits flag exactly when the count
     * reaches 3, 5 or 10. Example: stored 4 becomes 5 and sends "session5th". Once the stored
     * count is 11 it is no longer raised or saved, so each flag fires at most once until the data
     * is cleared.
     */
    private static void sendLaunchActivation(Context context){
        TraitsModel traitsModel = TraitsModel.getInstance(context);
        JSONObject analyticsProperties = new JSONObject();

        int lastNumLaunches = PyzeLocalStore.getInstance().getFromPreferences("numLaunches", 0);

        Log.d("lastNumLaunches :" + lastNumLaunches);

        int newNumLaunches = lastNumLaunches;

        // The <= 10 bound lets the tenth launch be counted and then fixes the counter at 11.
        if(lastNumLaunches <= 10) {
            newNumLaunches += 1;

            if (newNumLaunches == 3 || newNumLaunches == 5 || newNumLaunches == 10) {
                try {
                    if (newNumLaunches == 3) {
                        analyticsProperties.put("session3rd","1");
                        Log.d("Hit 3rd Launch");
                    }
                    if (newNumLaunches == 5) {
                        analyticsProperties.put("session5th", "1");
                        Log.d("Hit 5th Launch");
                    }
                    if (newNumLaunches == 10) {
                        analyticsProperties.put("session10th", "1");
                        Log.d("Hit 10th Launch");
                    }

                } catch (JSONException e) {
                    Log.e("Error while saving device traits", e);
                }
            }


            PyzeLocalStore.getInstance().saveToPreferences("numLaunches", newNumLaunches);
            Log.d("newNumLaunches :" + newNumLaunches);
        }


        // Send to server

        try {
            //do not send if no traits
            if (analyticsProperties.length() == 0) {
                // Launches that hit no milestone post nothing.
                return;
            }

            PyzePost.save(context,
                    "t",
                    traitsModel.toJson(context)
                            .put("properties", analyticsProperties),
                    new PyzePost.PyzePyzeServiceResponseListener() {
                        @Override
                        public void handleResponse(PyzeRestAPIResponse response) {
                            if (response == null || response.isFailed()) {
                                Log.e("Some problem occured. Please follow the setup instructions.");
                            } else {
                                PyzeLocalStore.getInstance().saveToPreferences("t-msSince1970", System.currentTimeMillis());
                                if (response.getStatusCode() > 0) {
                                    Log.d("aLastSeen Saved. status code:" + response.getStatusCode());
                                }
                            }
                        }
                    },
                    false
            );
        } catch (JSONException e) {
            Log.e("Error while saving device traits", e);
        }
    }

    /**
     * Called by PyzeNetworkListner after initialize registers it; each reconnect retries sending
     * the cached data.
     */
    @Override
    public void onChangeNetwork(boolean isNetworkConnected) {
        if (isNetworkConnected) {
            PyzeStorageEntity.syncCachedDataWithServer(getContext());
        }
    }



    /**
     * Computes usage-day traits from preferences on a background thread, then posts the result on
     * the main thread through sendUsageTraits.
     */
    private static class UsageTraitsTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            return computeUsageTraits(params);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            sendUsageTraits(result);
        }

        /**
         * Keeps "lastDaysUsed" as up to seven GMT "yyyyMMdd" days, newest first, each followed by
         * a dash. On a new day it shifts today in, dropping the oldest when seven are stored, and
         * counts how many stored days fall in the last seven days. It reports first-time
         * milestones: 3, 5 or 7 unique days, and 2 or 3 days in the last seven. It does nothing
         * once all five flags are set.
         */
        protected JSONObject computeUsageTraits(Void... params) {
            Boolean twoDaysInL7 = PyzeLocalStore.getInstance().getFromPreferences("twoDaysInL7", false);
            Boolean threeDaysInL7 = PyzeLocalStore.getInstance().getFromPreferences("threeDaysInL7", false);
            Boolean launchedFor3Days = PyzeLocalStore.getInstance().getFromPreferences("launched3Days", false);
            Boolean launchedFor5Days = PyzeLocalStore.getInstance().getFromPreferences("launched5Days", false);
            Boolean launchedFor7Days = PyzeLocalStore.getInstance().getFromPreferences("launched7Days", false);
            JSONObject analyticsProperties = new JSONObject();


            if(!twoDaysInL7 || !threeDaysInL7 || !launchedFor3Days ||
                !launchedFor5Days || !launchedFor7Days) {
                // The default "-" splits to an empty array, which marks a device with no recorded
                // days.
                String lastSavedDays = PyzeLocalStore.getInstance().getStringFromPreferences("lastDaysUsed", "-");
                String[] lastSavedDaysParts = lastSavedDays.split("-");
                String[] packDaysDiff = new String[7];
                //get current date
                Calendar calendar = Calendar.getInstance(Locale.US);
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                calendar.setMinimalDaysInFirstWeek(7);
                calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

                SimpleDateFormat dateFormatWithoutDash = new SimpleDateFormat("yyyyMMdd", Locale.US);
                dateFormatWithoutDash.setTimeZone(TimeZone.getTimeZone("GMT"));
                String currentDay = dateFormatWithoutDash.format(calendar.getTime());
                String[] currentDayDiff = new String[7];
                currentDayDiff[0] = currentDay;

                // With no history, today becomes the only entry.
                if(lastSavedDaysParts.length == 0){
                    packDaysDiff[0] = currentDay;
                }

                if (lastSavedDaysParts.length > 0) {
                    if (lastSavedDaysParts[0].equals(currentDay)) {
                        // When the newest entry is today, the list is copied unchanged and no
                        // milestone is checked, so repeat launches on the same day report nothing.
                        System.arraycopy(lastSavedDaysParts, 0, packDaysDiff, 0, lastSavedDaysParts.length); //not a new day
                    }
                }

                // loop through days and find differences
                if (lastSavedDaysParts.length > 0) {
                    if (!lastSavedDaysParts[0].equals(currentDay)) {
                        // With seven stored days, only the newest six are shifted, which makes
                        // room for today; with fewer, all are kept. Example: stored [D-1, D-4]
                        // becomes [D, D-1, D-4].
                        int upperL = (lastSavedDaysParts.length == 7) ? lastSavedDaysParts.length - 1
                                : lastSavedDaysParts.length;
                        packDaysDiff[0] = currentDay;
                        // new day

                        for (int j = 0; j < upperL; j++) {
                            packDaysDiff[j + 1] = lastSavedDaysParts[j];
                            Log.d("Position " + j + "  Equals: " + packDaysDiff[j]);
                        }

                        //current day last 7 dates
                        for (int i = 1; i < 7; i++) {
                            // Fills today and the six previous GMT days, so currentDayDiff covers
                            // a seven-day window.
                            calendar.add(Calendar.DAY_OF_YEAR, -1);
                            currentDayDiff[i] = dateFormatWithoutDash.format(calendar.getTime());
                        }


                        // Number of filled entries in packDaysDiff: seven when the stored list was
                        // full, otherwise one more than was stored.
                        upperL = (lastSavedDaysParts.length == 7) ? lastSavedDaysParts.length
                                : lastSavedDaysParts.length + 1;
                        int matchedDays = 0;

                        // matchedDays counts the stored entries that fall inside the window.
                        // Example: [D, D-1, D-4] gives 3 and sets threeDaysInL7; [D, D-9] gives 1
                        // and sets nothing.
                        for (int j = 0; j < upperL; j++) {
                            for (String aCurrentDayDiff : currentDayDiff) {
                                if (packDaysDiff[j].equals(aCurrentDayDiff)) {
                                    matchedDays += 1;
                                }
                            }
                        }


                        try {
                            // Two stored days plus today make three unique days; likewise, length
                            // 4 means five days and length 6 means seven.
                            if (lastSavedDaysParts.length == 2) {
                                analyticsProperties.put("firstTimeAppUsedFor3UniqueDays", "1");
                                Log.d("Hit 3 Unique Days");
                                PyzeLocalStore.getInstance().saveToPreferences("launched3Days", true);
                            }

                            if (lastSavedDaysParts.length == 4) {

                                analyticsProperties.put("firstTimeAppUsedFor5UniqueDays", "1");
                                Log.d("Hit 5 Unique Days");
                                PyzeLocalStore.getInstance().saveToPreferences("launched5Days", true);
                            }

                            if (lastSavedDaysParts.length == 6) {
                                analyticsProperties.put("firstTimeAppUsedFor7UniqueDays", "1");
                                Log.d("Hit 7 Unique Days");
                                PyzeLocalStore.getInstance().saveToPreferences("launched7Days", true);
                            }

                            // The 2- and 3-in-seven flags are also guarded by their stored flags,
                            // because the matched count can come back to these values on later
                            // days.
                            if (matchedDays == 2 || matchedDays == 3) {
                                if (matchedDays == 2 && !twoDaysInL7) {
                                    analyticsProperties.put("firstTimeAppUsedFor2DaysInLast7Days", "1");
                                    Log.d("Hit 2 Days in Last 7 Unique Days");
                                    PyzeLocalStore.getInstance().saveToPreferences("twoDaysInL7", true);
                                }

                                if (matchedDays == 3 && !threeDaysInL7) {
                                    analyticsProperties.put("firstTimeAppUsedFor3DaysInLast7Days", "1");
                                    Log.d("Hit 3 Days in Last 7 Unique Days");
                                    PyzeLocalStore.getInstance().saveToPreferences("threeDaysInL7", true);
                                }

                            }



                        } catch (JSONException e) {
                            Log.e("Error while saving device traits", e);
                        }
                    }
                }

                //save packDaysDiff for last days used
                StringBuilder timeDays = new StringBuilder();
                for (String day : packDaysDiff) {
                    if (day != null) {
                        timeDays.append(day).append("-");
                    }
                }
                // Saved on every run that reaches this point, including the same-day copy, so the
                // stored list always has today as its newest entry.
                PyzeLocalStore.getInstance().saveToPreferences("lastDaysUsed", timeDays.toString());
            }
            return analyticsProperties;
        }

        /**
         * Posts the properties as a traits payload; an empty object means no milestone was hit,
         * and nothing is sent.
         */
        protected void sendUsageTraits(JSONObject analyticsProperties) {
            super.onPostExecute(analyticsProperties);

            Context context = PyzeManager.getContext();

            try {
                //do not send if no traits
                if (analyticsProperties.length() == 0) {
                    return;
                }
                PyzePost.save(context,
                        "t",
                        TraitsModel.getInstance(context).toJson(context)
                                .put("properties", analyticsProperties),
                        new PyzePost.PyzePyzeServiceResponseListener() {

                            @Override
                            public void handleResponse(PyzeRestAPIResponse response) {
                                if (response == null || response.isFailed()) {
                                    Log.e("Some problem occured. Please follow the setup instructions.");
                                } else {
                                    PyzeLocalStore.getInstance().saveToPreferences("t-msSince1970", System.currentTimeMillis());
                                    if (response.getStatusCode() > 0) {
                                        Log.d("aLastSeen Saved. status code:" + response.getStatusCode());
                                    }
                                }
                            }
                        },
                        false
                );
            } catch (JSONException e) {
                Log.e("Error while saving device traits", e);
            }
        }

    }



    /**
     * The helper task that computes and sends all the last seen times
     */
    public static class SendAllLastSeen extends AsyncTask<Void, Void, Void> {
        /**
         * Filled on the background thread by sendLastSeenHelper and read in onPostExecute;
         * AsyncTask runs these in order, so the post sees the completed object.
         */
        final JSONObject properties = new JSONObject();

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // A JSONException leaves in place any keys already added, and onPostExecute still
                // posts them.
                sendLastSeenHelper(properties);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Context appContext = PyzeManager.getContext();

            try {
                //do not send if no traits
                if (properties.length() == 0) {
                    // Nothing has changed since the last recorded hour, so no traits post is made.
                    return;
                }
                PyzePost.save(appContext,
                        "t",
                        TraitsModel.getInstance(appContext).toJson(appContext)
                                .put("properties", properties),
                        new PyzePost.PyzePyzeServiceResponseListener() {

                            @Override
                            public void handleResponse(PyzeRestAPIResponse response) {
                                if (response == null || response.isFailed()) {
                                    Log.e("Some problem occurred. Please follow the setup instructions.");
                                } else {
                                    PyzeLocalStore.getInstance().saveToPreferences("t-msSince1970", System.currentTimeMillis());
                                    if (response.getStatusCode() > 0) {
                                        Log.d("aLastSeen Saved. status code:" + response.getStatusCode());
                                    }
                                }
                            }
                        },
                        false
                );
            } catch (JSONException e) {
                Log.e("Error while saving device traits", e);
            }
        }
    }



    /**
     * Tracks a run of consecutive GMT days in "lastSeenDay" and "NoOfConsecutiveDaysUsageCount". A
     * last-seen day equal to yesterday extends the run, today leaves it as it is, and anything
     * else restarts it at 1. It reports only when the run length equals numberOfDays exactly, for
     * example 3 on the third consecutive day.
     */
    private static boolean appUsageStatWithTodayString(JSONObject analyticsProperties, int numberOfDays) throws JSONException{
        // Both strings are GMT days, and "yesterday" is today minus one calendar day.
        String todayDateString = dayStringFromToday(0);
        String yesterDateString = dayStringFromToday(1);
        String dataType = String.format("previousConsecutive%dDayUsage", numberOfDays);
        String lastSeenDay = PyzeLocalStore.getInstance().getStringFromPreferences("lastSeenDay", null);
        boolean eventPosted = false;
        int count = PyzeLocalStore.getInstance().getFromPreferences("NoOfConsecutiveDaysUsageCount", 0);
        if (lastSeenDay != null && lastSeenDay.equals(yesterDateString)) {
            count += 1;
        } else if (!todayDateString.equals(lastSeenDay)) {
            count = 1;
        }
        if(count == numberOfDays){
            analyticsProperties.put(dataType, "1");
            eventPosted = true;
        }
        // Both values are saved on every call. When sendActivationTraits calls this for 3, 5 and 7
        // in one run, only the first call can advance the count; the later calls see today's date
        // and keep the count. Example: count 4 saved yesterday with flag 3 unset: the 3-day call
        // makes it 5 and reports nothing, then the 5-day call keeps 5 and reports.
        PyzeLocalStore.getInstance().saveToPreferences("NoOfConsecutiveDaysUsageCount", count);
        PyzeLocalStore.getInstance().saveToPreferences("lastSeenDay", todayDateString);
        return eventPosted;
    }


    /**
     * Uses the default calendar but formats in GMT, giving "yyyyMMdd" for now minus daysBefore
     * days.
     */
    private static String dayStringFromToday(int daysBefore) {
        Calendar calendar = Calendar.getInstance();
        //save cache in specified format.
        SimpleDateFormat dateFormatWithoutDash = new SimpleDateFormat("yyyyMMdd", Locale.US);
        dateFormatWithoutDash.setTimeZone(TimeZone.getTimeZone("GMT"));

        calendar.add(Calendar.DAY_OF_YEAR, -daysBefore);

        return dateFormatWithoutDash.format(calendar.getTime());
    }

    /**
     * Re-sends the install record through firstLaunch, whose callback sets the SDK initialized
     * again once that post succeeds. It then posts the full traits with the previous key under
     * "previousAppKey".
     */
    private static void sendDataForNewPyzeAppKey(String oldPAK) {

        Log.d("Sending data for new PAK.");

        firstLaunch(getContext());

        JSONObject traitsModelJsonObject;
        try {
            traitsModelJsonObject = TraitsModel.getInstance(getContext())
                    .toJson(getContext());
            traitsModelJsonObject.put("previousAppKey", PyzeMetrics.getJSONObject(oldPAK));

            //do not send if no traits
            if (traitsModelJsonObject.length() > 0) {
                PyzePost.save(getContext(),
                        "t",
                        traitsModelJsonObject,
                        new PyzePost.PyzePyzeServiceResponseListener() {

                            @Override
                            public void handleResponse(PyzeRestAPIResponse response) {
                                if (response == null || response.isFailed()) {
                                    Log.e("Some problem occured. Please follow the setup instructions.");
                                } else {
                                    PyzeLocalStore.getInstance().saveToPreferences("t-msSince1970", System.currentTimeMillis());
                                    if (response.getStatusCode() > 0) {
                                        Log.d("Traits data for new PAK have been sent to server with status code: " + response.getStatusCode());

                                    }
                                }
                            }
                        },
                        false
                );
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports first-time usage milestones: consecutive-day runs of 3, 5 and 7 days, checked
     * through appUsageStatWithTodayString, and total screen time of 15, 30 and 60 minutes. Each
     * milestone sets a stored flag so it is sent once. Nothing is posted when no milestone was
     * hit.
     */
    public static void sendActivationTraits() {
        JSONObject analyticsProperties = new JSONObject();
        try {
            Boolean appExceeds3dayUsage = PyzeLocalStore.getInstance().getFromPreferences("appExceeds3dayUsage", false);
            Boolean appExceeds5dayUsage = PyzeLocalStore.getInstance().getFromPreferences("appExceeds5dayUsage", false);
            Boolean appExceeds7dayUsage = PyzeLocalStore.getInstance().getFromPreferences("appExceeds7dayUsage", false);
            // Each run check is skipped once its flag is set, which changes which call advances
            // the shared day count.
            if (!appExceeds3dayUsage || !appExceeds5dayUsage || !appExceeds7dayUsage) {
                if (!appExceeds3dayUsage && appUsageStatWithTodayString(analyticsProperties, 3)) {
                    PyzeLocalStore.getInstance().saveToPreferences("appExceeds3dayUsage", true);
                }

                if (!appExceeds5dayUsage && appUsageStatWithTodayString(analyticsProperties, 5)) {
                    PyzeLocalStore.getInstance().saveToPreferences("appExceeds5dayUsage", true);
                }

                if (!appExceeds7dayUsage && appUsageStatWithTodayString(analyticsProperties, 7)) {
                    PyzeLocalStore.getInstance().saveToPreferences("appExceeds7dayUsage", true);
                }
            }


            Boolean usageExceeds15Min = PyzeLocalStore.getInstance().getFromPreferences("u15m", false);
            Boolean usageExceeds30Min = PyzeLocalStore.getInstance().getFromPreferences("u30m", false);
            Boolean usageExceeds60Min = PyzeLocalStore.getInstance().getFromPreferences("u60m", false);

            // Stored total plus the in-memory seconds since the last run. Example: 850 stored plus
            // 60 new gives 910, which passes the 900-second, 15-minute threshold.
            float secondsSpentOnApp = PyzeLocalStore.getInstance().getFromPreferences("aggregateSecondsScreenTime", 0f);
            secondsSpentOnApp += totalAggregateScreenFlowTime;


            // The total is saved, and the in-memory seconds reset, only inside this block, that
            // is, while at least one of the three flags is unset.
            if (!usageExceeds15Min || !usageExceeds30Min || !usageExceeds60Min){
                //15 mins
                if (!usageExceeds15Min) {
                    // 15 * 60 = 900 seconds; the later checks use 1800 and 3600.
                    if (secondsSpentOnApp >= 15 * 60) {
                        analyticsProperties.put("aggregateUsageExceeds15Min", "1");
                        PyzeLocalStore.getInstance().saveToPreferences("u15m", true);
                        Log.d("15 minutes Hit " + secondsSpentOnApp);
                    }
                }

                //30mins
                if (!usageExceeds30Min) {
                    if (secondsSpentOnApp >= 30 * 60) {
                        analyticsProperties.put("aggregateUsageExceeds30Min", "1");
                        PyzeLocalStore.getInstance().saveToPreferences("u30m", true);
                        Log.d("30 minutes Hit " + secondsSpentOnApp);
                    }
                }

                //60mins
                if (!usageExceeds60Min) {
                    if (secondsSpentOnApp >= 60 * 60) {
                        analyticsProperties.put("aggregateUsageExceeds60Min", "1");
                        PyzeLocalStore.getInstance().saveToPreferences("u60m", true);
                        Log.d("60 minutes Hit " + secondsSpentOnApp);
                    }
                }

                PyzeLocalStore.getInstance().saveToPreferences("aggregateSecondsScreenTime", secondsSpentOnApp);
                totalAggregateScreenFlowTime = 0;
            }

            TraitsModel traitsModel = TraitsModel.getInstance(getContext());

            //do not send if no traits
            if (analyticsProperties.length() == 0) {
                return;
            }
            PyzePost.save(getContext(),
                    "t",
                    traitsModel.toJson(getContext())
                            .put("properties", analyticsProperties),
                    new PyzePost.PyzePyzeServiceResponseListener() {

                        @Override
                        public void handleResponse(PyzeRestAPIResponse response) {
                            if (response == null || response.isFailed()) {
                                Log.e("Some problem occured. Please follow the setup instructions.");
                            } else {
                                PyzeLocalStore.getInstance().saveToPreferences("t-msSince1970", System.currentTimeMillis());
                                if (response.getStatusCode() > 0) {
                                    Log.d("Activation data sent to server with status code: " + response.getStatusCode());
                                }
                            }
                        }
                    },
                    false
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns logging on at the given level. When the manifest's developer-mode metadata is set, it
     * also prints a token built from the app key and the instance id. The application must be set
     * first, because getContext is used here.
     */
    private static void enableLogs(String logLevel){
        Log.setEnabled(true);
        Log.setLogLevel(logLevel);

        if(PyzeMetrics.getDevModeMetaValue(getContext())){
            Log.i("\n####");
            Log.i("Copy and paste the following Ascii-85 token to reach out to this specific device from \"app profile\" for your app under \"Developer\" section. \n" + "Learn more at http://ascii85.analytics-sdk.example\n");
            Log.i(Utility.getObfuscatedString(PyzeMetrics.getPyzeAppKey(getContext()), PyzeMetrics.getPyzeAppInstanceId(getContext()),"ASCII-85"));
            Log.i("\n####");
        }
    }


    //--------- IN APP MESSAGING------------------
    private static Constants.PyzeInAppMessageType inAppMessageType ;
    /**
     * One-slot queue for an in-app request made before initialization, filled by
     * displayNotification and emptied by showQueuedInAppMessage; a second early request overwrites
     * the first.
     */
    private static CustomMessage inAppMessageCustomMessage;
    private static Activity inAppMessageContext;
    private static InAppNotificationTemplateDialogFragment.OnButtonClickListener inAppMessageListener ;
    /**
     * Listener of the latest displayed request; onInAppButtonClicked forwards button presses to
     * it.
     */
    private static InAppNotificationTemplateDialogFragment.OnButtonClickListener sListener;

    /**
     * Queues the request while the SDK is uninitialized. Otherwise it checks the context and the
     * activity, fetches message metadata for the type, and, once the metadata arrives, adds a
     * template dialog to the activity unless one tagged "pyze_dialog" is already present. Throws
     * PyzeException with code 2000 for a null context or a null activity.
     */
    static void displayNotification(Constants.PyzeInAppMessageType type,
                                    final CustomMessage customMessage,
                                    final Activity activity,
                                    final InAppNotificationTemplateDialogFragment.OnButtonClickListener listener) throws PyzeException {
        // if Pyze is not initialized, then wait for initialization to complete
        if(!sIsPyzeInitialized) {
            // A null activity here leaves inAppMessageContext null, so showQueuedInAppMessage
            // treats the queue as empty.
            inAppMessageType = type;
            inAppMessageCustomMessage = customMessage;
            inAppMessageContext = activity;
            inAppMessageListener = listener;
            return;
        }


        if(getContext() == null) {
            throw new PyzeException(2000,"Context is null. Make sure Pyze.initialize() is invoked first.");
        }

        if (activity == null) {
            throw new PyzeException(2000,"Cannot display In-App notification. Activity is null.");
        }

        PyzeManager.getMetadataForGivenType(type, new PyzeInAppMessagesManager.GetMetadataListener() {
            @Override
            public void onMetadataReceived(MetadataList metadataList) {
                // show the templates
                if(metadataList != null && metadataList.size() > 0) {
                    // Built only when there is at least one metadata entry; an empty or null list
                    // only logs.
                    InAppNotificationTemplateDialogFragment notificationDialog = new InAppNotificationTemplateDialogFragment();
                    Bundle arguments = new Bundle();
                    arguments.putParcelableArrayList("metadataList", metadataList);
                    arguments.putSerializable("customMsg", customMessage);
                    notificationDialog.setArguments(arguments);
                    // The tag lookup stops a second dialog from stacking on one already shown; in
                    // that case the new dialog is dropped.
                    InAppNotificationTemplateDialogFragment currentDialog = (InAppNotificationTemplateDialogFragment)activity.getFragmentManager().findFragmentByTag("pyze_dialog");
                    if(currentDialog == null) {
                        // commitAllowingStateLoss lets the add go through even if the activity has
                        // already saved its state when the metadata callback arrives.
                        activity.getFragmentManager()
                                .beginTransaction()
                                .add(notificationDialog, "pyze_dialog")
                                .commitAllowingStateLoss();
                    }
                } else {
                    Log.d("No in-app messages to display..!!");
                }
            }
        });

        // Set right after the metadata request starts, before any dialog exists, so a later call
        // replaces the listener even for a dialog already on screen.
        sListener = listener;
    }

    static void closeInAppMessageDialog(Activity activity){
        // Cancels the dialog of the fragment tagged "pyze_dialog" if there is one; otherwise
        // nothing happens.
        InAppNotificationTemplateDialogFragment currentDialog = (InAppNotificationTemplateDialogFragment)activity.getFragmentManager().findFragmentByTag("pyze_dialog");
        if(currentDialog != null){
            currentDialog.getDialog().cancel();
        }

    }

    public static void onInAppButtonClicked(Pyze.InAppStatus status) {
        // If no listener has been set yet, the click is dropped.
        if(sListener != null) {
            sListener.onButtonClicked(status);
        }
    }

    /**
     * Looks up the app key and both instance ids and asks PyzeInAppMessagesManager for the unread
     * count, which is delivered to the listener.
     */
    static void getUnreadMsgCount(PyzeInAppMessagesManager.GetMessageCountListener listener) throws PyzeException {
        if(getContext() == null) {
            throw new PyzeException(2000,"Context is null. Make sure Pyze.initialize() is invoked first.");
        }

        String pak = PyzeMetrics.getPyzeAppKey(getContext());
        String pid = PyzeMetrics.getPyzeAppInstanceId(getContext());
        String pid2 = PyzeMetrics.getPyzeAppInstanceId2(getContext());
        PyzeInAppMessagesManager.getInstance().getUnreadMessageCount(getContext(), pak, pid, pid2, listener);
    }

    static void getMetadataForGivenType(Constants.PyzeInAppMessageType type, PyzeInAppMessagesManager.GetMetadataListener listener) throws PyzeException {
        if(getContext() == null) {
            throw new PyzeException(2000,"Context is null. Make sure Pyze.initialize() is invoked first.");
        }

        String pak = PyzeMetrics.getPyzeAppKey(getContext());
        String pid = PyzeMetrics.getPyzeAppInstanceId(getContext());
        String pid2 = PyzeMetrics.getPyzeAppInstanceId2(getContext());
        // Read metadata is fetched with the context only; the unread and all cases also pass the
        // key and the instance ids.
        switch (type) {
            case PyzeInAppTypeRead: {
                PyzeInAppMessagesManager.getInstance().getReadMessageMetadata(getContext(), listener);
                break;
            }
            case PyzeInAppTypeUnread: {
                PyzeInAppMessagesManager.getInstance().getUnreadMessageMetadata(getContext(), pak, pid, pid2, listener);
                break;
            }
            case PyzeInAppTypeAll: {
                PyzeInAppMessagesManager.getInstance().getAllMessageMetadata(getContext(), pak, pid, pid2, listener);
                break;
            }
        }
    }

    /**
     * Fetches one message by id through PyzeInAppMessagesManager.
     */
    public static void getMessage(String mid, String extra, PyzeInAppMessagesManager.GetMessageListener listener) throws PyzeException {
        if(getContext() == null) {
            throw new PyzeException(2000,"Context is null. Make sure Pyze.initialize() is invoked first.");
        }

        PyzeInAppMessagesManager.getInstance().getMessageWithMid(getContext(), mid, listener);
    }

    //--------- USER OPT-OUT -------------
    static void setUserOptOut(boolean optOut) {

        // When opting in, the stored flag is cleared before the event is posted; when opting out,
        // it is set only after the event is posted. The event carries the new value either way.
        if(!optOut) {
            PyzeLocalStore.getInstance().saveToPreferences("setUserOptOut", false);
        }

        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("setUserOptOut", optOut);
        PyzeEvents.postCustomEventWithAttributes("setUserOptOut", attributes);

        if(optOut) {
            PyzeLocalStore.getInstance().saveToPreferences("setUserOptOut", true);
        }
    }

    //---------- USER DELETE -----------
    static void deleteUser(boolean delete) {

        // Writes the same "setUserOptOut" preference key as setUserOptOut, in the same order
        // around the posted "deleteUser" event.
        if(!delete) {
            PyzeLocalStore.getInstance().saveToPreferences("setUserOptOut", false);
        }

        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("deleteUser", delete);
        PyzeEvents.postCustomEventWithAttributes("deleteUser", attributes);

        if(delete) {
            PyzeLocalStore.getInstance().saveToPreferences("setUserOptOut", true);
        }
    }
}
