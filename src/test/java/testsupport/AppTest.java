package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.valravik.android.PyzeManager;
import com.valravik.android.PyzeMetrics;
import com.valravik.android.db.PyzeLocalStore;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AnalyticsServer;

/**
 * Runs each test against a fresh stand-in server on the port the manifest names, with the
 * analytics library's static state cleared: it outlives one test's Application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String APP_KEY = "bubbleblaster-app-key";
    protected static final int PORT = 47613;

    protected Application app;
    protected AnalyticsServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetAnalytics();
        server = new AnalyticsServer(PORT, AnalyticsServer.readMessages(new File("stubs/server/inapp-messages.json")));
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        // lets the records still being sent finish before the next test clears the state
        Field running = Class.forName("com.valravik.android.service.client.SerialTaskExecutor").getDeclaredField("taskRunningCount");
        running.setAccessible(true);
        long end = System.currentTimeMillis() + 5000;
        while ((int) running.get(null) > 0 && System.currentTimeMillis() < end) {
            settle();
        }
        server.stop();
    }

    private void resetAnalytics() throws Exception {
        // The store takes its context once, from PyzeManager's application: it is made anew over
        // this test's application before that is cleared, so neither PyzeNetworkManager's class
        // setup nor work left over from an earlier test makes one without a context.
        set("com.valravik.android.PyzeManager", "application", app);
        set("com.valravik.android.db.PyzeLocalStore", "_instance", null);
        set("com.valravik.android.service.client.PyzeNetworkManager", "retryCount", 0);
        set("com.valravik.android.db.PyzeLocalStore", "_instance", null);
        PyzeLocalStore.getInstance();
        set("com.valravik.android.PyzeManager", "application", null);
        set("com.valravik.android.PyzeManager", "sIsPyzeInitialized", false);
        set("com.valravik.android.PyzeManager", "aLastSeen", "0-0-0-0-0-0");
        set("com.valravik.android.PyzeManager", "localHourActive", "0-0-0-0");
        set("com.valravik.android.PyzeManager", "oldPAK", "");
        set("com.valravik.android.PyzeManager", "fcmToken", null);
        set("com.valravik.android.PyzeManager", "totalAggregateScreenFlowTime", 0.0);
        set("com.valravik.android.PyzeManager", "inAppMessageContext", null);
        set("com.valravik.android.PyzeManager", "sListener", null);
        set("com.valravik.android.log.PyzeActivityLog", "instance", null);
        set("com.valravik.android.service.client.SerialTaskExecutor", "taskRunningCount", 0);
        set("com.valravik.android.db.PyzeStorageEntity", "sIsSyncInProgress", false);
        set("com.valravik.android.push.PushManager", "listner", null);
        set("com.valravik.android.events.dto.TraitsModel", "instance", null);
        set("com.valravik.android.inapp.PyzeInAppMessagesManager", "instance", null);
        set("com.valravik.android.service.PyzeRestAPI", "sServerUrl", null);
    }

    private static void set(String className, String fieldName, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets work in flight finish: the main looper and the background threads. */
    protected static void settle() {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The bodies of this install's records of a class on the server, under the manifest's key. */
    protected List<JSONObject> records(String className) {
        return records(APP_KEY, className);
    }

    protected List<JSONObject> records(String appKey, String className) {
        String instance = PyzeMetrics.getPyzeAppInstanceId(PyzeManager.getContext());
        List<JSONObject> found = new ArrayList<>();
        for (AnalyticsServer.Record record : server.records(appKey)) {
            if (record.className.equals(className) && instance.equals(record.body.optString("pid"))) {
                found.add(record.body);
            }
        }
        return found;
    }

    /** Waits for this install's first record of the class whose text holds the given part. */
    protected JSONObject awaitRecord(String className, String part) {
        JSONObject[] found = new JSONObject[1];
        waitFor(className + " record with " + part, () -> {
            for (JSONObject body : records(className)) {
                if (body.toString().contains(part)) {
                    found[0] = body;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
