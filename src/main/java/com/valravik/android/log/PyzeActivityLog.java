/*
 * Tracks app sessions and per-screen time through activity lifecycle and memory-trim callbacks on
 * one shared instance. The first resume while the app is not marked foreground starts a session.
 * That resume makes a new session id, clears the per-session maps and posts a SESSION START event
 * with a running count kept in preferences. Each resume stamps an activity's start time and bumps
 * its screen count. Each pause turns that stamp into seconds, appends it to a stored screen-flow
 * string and adds it to per-screen totals. A UI_HIDDEN trim marks the app as backgrounded so the
 * next resume opens a new session, and getBackgroundStatePayload turns the stored flows and maps
 * into properties of an outgoing model.
 */
package com.valravik.android.log;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valravik.android.PyzeEvents;
import com.valravik.android.PyzeManager;
import com.valravik.android.PyzeMetrics;
import com.valravik.android.constants.Constants;
import com.valravik.android.db.PyzeLocalStore;
import com.valravik.android.events.dto.CommonModel;
import com.valravik.android.utils.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PyzeActivityLog implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    /**
     * Lazily created by getInstance. initialize registers this static field rather than the
     * receiver, so it should be called on the object getInstance returns.
     */
    private static PyzeActivityLog instance;
    private static final String SCREEN_COUNT_KEY = "sc";
    private static final String SCREEN_DURATION_KEY = "st";
    private static final String TOTAL_SESSION_COUNT_KEY = "totalSessionCount";
    private static final String TOTAL_SESSION_DURATION_KEY = "tt";
    private double timeAtOnResume;
    private double timeAtOnPause;
    /**
     * Keyed by class name plus hashCode, so two live instances of the same activity are timed
     * separately; an entry is removed on pause.
     */
    private Map<String, Double> screenStartTimeMap;
    /**
     * Keyed by class name only, so this map and screenCountMap sum over every instance of an
     * activity within a session; reset() replaces both at each new session.
     */
    private Map<String, Double> screenDurationMap;
    private Map<String, Integer> screenCountMap;
    /**
     * Not cleared by reset(), so it keeps growing across sessions for the life of the object.
     */
    private double totalAggregateScreenFlowTime;
    /**
     * Counts completed pauses; entries are appended to the stored screenFlow string only while it
     * is below 8, and it returns to zero on reset and on UI_HIDDEN.
     */
    private int screenFlowCount;
    /**
     * Public, and only zeroed in this class, at reset and on UI_HIDDEN; nothing here increments
     * them.
     */
    public int eventFlowCount;
    public int sceneFlowCount;
    /**
     * While false, the next resume starts a session. isAppLauched lets the first session after
     * process start skip the resume-state log.
     */
    private boolean appInForeground = false;
    private boolean isAppLauched = true;
    private String sessionId = null;
    private double sessionStartTime;

    public static PyzeActivityLog getInstance(){
        if(instance == null) {
            instance = new PyzeActivityLog();
        }
        return instance;
    }

    /**
     * reset() creates the three maps, which stay null until it runs, so it must complete before
     * any lifecycle callback reads them.
     */
    public void initialize(Application pyzeApplication){
        pyzeApplication.registerActivityLifecycleCallbacks(instance);
        pyzeApplication.registerComponentCallbacks(instance);
        reset();
    }
    public void reset(){
        eventFlowCount = 0;
        sceneFlowCount = 0;
        screenFlowCount = 0;
        timeAtOnPause = 0;
        timeAtOnResume = 0;
        screenStartTimeMap = new HashMap<String, Double>();
        screenDurationMap = new HashMap<String, Double>();
        screenCountMap = new HashMap<String, Integer>();
    }
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        String activityName = activity.getLocalClassName();
        // The hashCode suffix makes the key specific to this activity object, matching the key
        // onActivityPaused builds.
        String activityId = activityName+activity.hashCode();
        if(!appInForeground){
            sessionId = PyzeMetrics.getNewUniqueId();
            appInForeground = true;
            reset();
            sessionStartTime = System.currentTimeMillis();
            // The first session only clears the flag; each later session, which follows a
            // UI_HIDDEN trim, logs the "r" state.
            if(isAppLauched){
                isAppLauched = false;
            }
            else{
                PyzeManager.logStateFromAspect("r");
            }
            // A stored 4 is posted as count 5, and 5 is saved back for the next session.
            int sessionCount = PyzeLocalStore.getInstance().getFromPreferences(PyzeActivityLog.TOTAL_SESSION_COUNT_KEY,0);

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("count", ++sessionCount);
            PyzeEvents.postCustomEventWithAttributes("SESSION START", map);

            PyzeLocalStore.getInstance().saveToPreferences(PyzeActivityLog.TOTAL_SESSION_COUNT_KEY, sessionCount);
        }
        // A second resume of the same instance without a pause overwrites its earlier start stamp.
        timeAtOnResume = System.currentTimeMillis();
        screenStartTimeMap.put(activityId,timeAtOnResume);

        // Counts resumes, so returning to a screen within a session raises its count.
        if(screenCountMap.containsKey(activityName)){
            screenCountMap.put(activityName,screenCountMap.get(activityName)+1);
        }
        else{
            screenCountMap.put(activityName,1);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        String activityName = activity.getLocalClassName();
        timeAtOnPause = System.currentTimeMillis();
        double timeSpent = 0;
        int activityHashCode = activity.hashCode();
        String activityId = activity.getLocalClassName()+activityHashCode;
        // A pause with no matching stamp, such as one whose resume came before a reset, records
        // nothing and leaves screenFlowCount unchanged.
        if(screenStartTimeMap.containsKey(activityId)) {
            Double screenStartTime = screenStartTimeMap.get(activityId);
            if(screenStartTime!=null) {
                // Converts milliseconds to seconds: a resume at 10,000 and a pause at 22,500 give
                // 12.5.
                timeSpent = (timeAtOnPause - screenStartTime) / 1000;

                // Durations over two hours are recorded as five minutes.
                if(timeSpent > Constants.TWO_HOURS_IN_SECONDS) {
                    timeSpent = Constants.FIVE_MIN_IN_SECONDS;
                }

                String timeSpentInSec = PyzeMetrics.concatDigits(timeSpent,1);

                // Each entry is a separator, the class name, a second separator and the formatted
                // seconds, appended to whatever the stored string already holds.
                if(screenFlowCount < 8) {
                    String screenFlow = PyzeLocalStore.getInstance().getStringFromPreferences("screenFlow", "");
                    screenFlow = screenFlow + Constants.screenSeparator + activityName + Constants.screenAndSecondsSeparator + timeSpentInSec;
                    PyzeLocalStore.getInstance().saveToPreferences("screenFlow", screenFlow);
                }
                if(screenDurationMap.containsKey(activityName)){
                    screenDurationMap.put(activityName,screenDurationMap.get(activityName)+timeSpent);
                }
                else{
                    screenDurationMap.put(activityName,timeSpent);
                }

                totalAggregateScreenFlowTime += timeSpent;
                // The raw seconds, not the formatted text, go to the per-screen totals, the local
                // sum and PyzeManager.
                PyzeManager.addAggregateScreenFlowTime(timeSpent);
                Log.d("totalAggregateScreenFlowTime "+totalAggregateScreenFlowTime);

            }
            // Removing the stamp makes a second pause without a new resume a no-op.
            screenStartTimeMap.remove(activityId);
            screenFlowCount += 1;
        }

    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onTrimMemory(int level) {
        // UI_HIDDEN arrives when all of the app's UI is hidden. Clearing appInForeground ends the
        // session, but the maps keep their data until the next resume calls reset.
        if(level == TRIM_MEMORY_UI_HIDDEN){
            appInForeground = false;
            PyzeManager.logStateFromAspect("b");
            sceneFlowCount = 0;
            eventFlowCount = 0;
            screenFlowCount = 0;
            PyzeManager.sendActivationTraits();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {

    }

    /**
     * Moves the three stored flow strings into the model and clears them from preferences. It then
     * adds sc (per-screen counts), st (per-screen seconds) and tt (their sum) from the current
     * session's maps.
     */
    public CommonModel getBackgroundStatePayload(CommonModel model){

        try {
            String screenFlow = PyzeLocalStore.getInstance().getStringFromPreferences("screenFlow","");
            // Each stored flow is cleared only after it has been put into the model, so a
            // JSONException from put leaves it stored for a later payload.
            if(!TextUtils.isEmpty(screenFlow)) {
                String sFlowObject = PyzeMetrics.getJSONObject(screenFlow);
                model.getProperties().put("screenFlow", sFlowObject);
                Log.d("ScreenFlow sent to server: "+screenFlow);
                PyzeLocalStore.getInstance().saveToPreferences("screenFlow", "");
            }

            String sceneFlow = PyzeLocalStore.getInstance().getStringFromPreferences("sceneFlow","");
            if(!TextUtils.isEmpty(sceneFlow)){
                String sceneFlowObject = PyzeMetrics.getJSONObject(sceneFlow);
                model.getProperties().put("sceneFlow",sceneFlowObject);
                Log.d("SceneFlow sent to server: "+sceneFlow);
                PyzeLocalStore.getInstance().saveToPreferences("sceneFlow", "");
            }

            String eventFlow = PyzeLocalStore.getInstance().getStringFromPreferences("eventFlow","");
            if(!TextUtils.isEmpty(eventFlow)){
                String eventFlowObject = PyzeMetrics.getJSONObject(eventFlow);
                model.getProperties().put("eventFlow",eventFlowObject);
                PyzeLocalStore.getInstance().saveToPreferences("eventFlow", "");
                Log.d("Event flow saved.");
            }



            // sc joins name:count pairs with the screen/seconds separator: {Main=2, Detail=1}
            // gives "Main:2", separator, "Detail:1". Pair order follows HashMap iteration and is
            // not fixed.
            StringBuilder screenCountString = new StringBuilder();
            Iterator<String> keyIterator = screenCountMap.keySet().iterator();

            boolean firstLine = true;
            while(keyIterator.hasNext()) {
                String key = keyIterator.next();
                if(firstLine) {
                    screenCountString.append(key).append(":").append(screenCountMap.get(key));
                    firstLine = false;
                    continue;
                }
                screenCountString.append(Constants.screenAndSecondsSeparator).append(key).append(":").append(screenCountMap.get(key));
            }
            model.getProperties().put(SCREEN_COUNT_KEY, screenCountString);

            StringBuilder screenDurationString = new StringBuilder();
            Iterator<String> durationIterator = screenDurationMap.keySet().iterator();
            // tt sums the raw per-screen durations before formatting: 12.5 and 3.0 give 15.5.
            Double totalAggreagateDuration = 0.0;
            firstLine = true;
            while(durationIterator.hasNext()) {
                String key = durationIterator.next();
                double duration = screenDurationMap.get(key);
                if(firstLine) {
                    screenDurationString.append(key).append(":").append(PyzeMetrics.concatDigits(duration, 1));
                    firstLine = false;
                }
                else{
                    screenDurationString.append(Constants.screenAndSecondsSeparator).append(key).append(":").append(PyzeMetrics.concatDigits(duration, 1));
                }
                totalAggreagateDuration += duration;
            }
            model.getProperties().put(SCREEN_DURATION_KEY, screenDurationString);
            model.getProperties().put(TOTAL_SESSION_DURATION_KEY, PyzeMetrics.concatDigits(totalAggreagateDuration, 1));


        } catch (JSONException e) {
            // On a JSONException the remaining properties are skipped, but the partly filled model
            // is still returned.
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Adds both clocks as strings: elapsedRealtime counts time since boot including deep sleep,
     * while uptimeMillis excludes deep sleep.
     */
    public CommonModel getLauchStatePayload(CommonModel model){

        try {
            model.getProperties().put("elapsedRealTime", String.valueOf(SystemClock.elapsedRealtime()));
            model.getProperties().put("upTime", String.valueOf(SystemClock.uptimeMillis()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Null until the first resume starts a session; each session gets a new id.
     */
    public String getSessionId(){
        return sessionId;
    }
}
