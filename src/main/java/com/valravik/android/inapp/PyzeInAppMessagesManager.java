/*
 * Talks to the in-app message endpoints: each public fetch builds a JSON body of app key and
 * install ids, post sends it on a new thread, and the parsed answer or null comes back through a
 * ResponseHandler that runs on the main looper and turns it into the listener's count, header list
 * or message. Fetching one message also appends its mid, cid and title to a JSON array in local
 * preferences, which getReadMessageMetadata reads back without any network call.
 */
package com.valravik.android.inapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valravik.android.PyzeMetrics;
import com.valravik.android.db.PyzeLocalStore;
import com.valravik.android.inapp.dto.MetadataList;
import com.valravik.android.service.PyzeRestAPI;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches in-app messages from the in-app endpoints. Requests run off the main thread and every
 * listener is called on it. Messages fetched whole are read: their headers are kept on the device.
 */
public class PyzeInAppMessagesManager {

    /**
     * Preference key of the stored JSON array of read message headers.
     */
    private static final String READ_MESSAGES_KEY = "inAppReadMessages";

    private static PyzeInAppMessagesManager instance;

    /**
     * Bound to the main looper at construction, so results reach listeners on the main thread
     * whichever thread made the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface GetMessageCountListener {
        /** @param count the messages not fetched yet, or -1 when the server can't be reached */
        void onMessageCountReceived(int count);
    }

    public interface GetMetadataListener {
        /** @param metadataList the headers, or null when the server can't be reached */
        void onMetadataReceived(MetadataList metadataList);
    }

    public interface GetMessageListener {
        /** @param message the whole message, or null when it can't be had */
        void onMessageReceived(JSONObject message);
    }

    private interface ResponseHandler {
        void handle(JSONObject response);
    }

    /**
     * Made lazily once and reused; the instance owns the main-thread handler.
     */
    public static PyzeInAppMessagesManager getInstance() {
        if (instance == null) {
            instance = new PyzeInAppMessagesManager();
        }
        return instance;
    }

    public void getUnreadMessageCount(Context context, String pak, String pid, String pid2, final GetMessageCountListener listener) {
        post(PyzeRestAPI.getUnreadMessageCountApi(), ids(pak, pid, pid2), new ResponseHandler() {
            @Override
            public void handle(JSONObject response) {
                // -1 stands both for a failed request and for an answer with no "count" field.
                listener.onMessageCountReceived(response == null ? -1 : response.optInt("count", -1));
            }
        });
    }

    public void getUnreadMessageMetadata(Context context, String pak, String pid, String pid2, GetMetadataListener listener) {
        post(PyzeRestAPI.getUnreadMessageMetadataApi(), ids(pak, pid, pid2), metadataHandler(listener));
    }

    public void getAllMessageMetadata(Context context, String pak, String pid, String pid2, GetMetadataListener listener) {
        post(PyzeRestAPI.getAllUnreadMessagesApi(), ids(pak, pid, pid2), metadataHandler(listener));
    }

    /** The headers of the messages this device has read, from the device itself. */
    public void getReadMessageMetadata(Context context, GetMetadataListener listener) {
        // Runs on the caller's thread and calls the listener before returning.
        listener.onMetadataReceived(MetadataList.fromJson(readMessages()));
    }

    /** Fetches one whole message; the server and the device then count it as read. */
    public void getMessageWithMid(final Context context, final String mid, final GetMessageListener listener) {
        // Uses the stored app key and ids rather than taking them as arguments.
        JSONObject body = ids(PyzeMetrics.getPyzeAppKey(context), PyzeMetrics.getPyzeAppInstanceId(context),
                PyzeMetrics.getPyzeAppInstanceId2(context));
        try {
            body.put("mid", mid);
        } catch (JSONException e) {
            Log.e("Error while asking for in-app message", e);
        }
        post(PyzeRestAPI.getUnreadMessageApi(), body, new ResponseHandler() {
            @Override
            public void handle(JSONObject response) {
                // A missing "message" field is treated like a failed request: the listener gets
                // null.
                JSONObject message = response == null ? null : response.optJSONObject("message");
                if (message != null) {
                    // Recorded before the listener runs, so a listener that asks for read headers
                    // already sees this message.
                    markRead(message);
                }
                listener.onMessageReceived(message);
            }
        });
    }

    private static JSONArray readMessages() {
        try {
            // The "[]" default gives an empty array on first use; a stored value that doesn't
            // parse also yields an empty array, so the next markRead replaces it.
            return new JSONArray(PyzeLocalStore.getInstance().getStringFromPreferences(READ_MESSAGES_KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static void markRead(JSONObject message) {
        JSONArray read = readMessages();
        String mid = message.optString("mid");
        for (int i = 0; i < read.length(); i++) {
            // A mid already stored is kept once: the method returns without writing.
            if (mid.equals(read.optJSONObject(i).optString("mid"))) {
                return;
            }
        }
        try {
            // Only the header fields are kept, and absent ones are stored as ""; e.g. a stored
            // array holding mid "a" plus a fetched message "b" becomes an array of two entries.
            read.put(new JSONObject().put("mid", mid).put("cid", message.optString("cid")).put("title", message.optString("title")));
        } catch (JSONException e) {
            return;
        }
        PyzeLocalStore.getInstance().saveToPreferences(READ_MESSAGES_KEY, read.toString());
    }

    private static JSONObject ids(String pak, String pid, String pid2) {
        JSONObject body = new JSONObject();
        try {
            body.put("pak", pak).put("pid", pid).put("pid2", pid2);
        } catch (JSONException e) {
            Log.e("Error while asking for in-app messages", e);
        }
        return body;
    }

    private static ResponseHandler metadataHandler(final GetMetadataListener listener) {
        return new ResponseHandler() {
            @Override
            public void handle(JSONObject response) {
                // Passes the "messages" array, which is null when the answer lacks it, to
                // MetadataList.
                listener.onMetadataReceived(response == null ? null : MetadataList.fromJson(response.optJSONArray("messages")));
            }
        };
    }

    /** Posts the body as JSON and hands the answer's JSON to the handler, or null on a failure. */
    private void post(final String url, final JSONObject body, final ResponseHandler handler) {
        // Each request gets its own thread named "PyzeInApp"; nothing limits how many run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.addRequestProperty("Content-Type", "application/json");
                    // The SDK version header goes with every in-app request.
                    conn.addRequestProperty("v", PyzeMetrics.getPyzeVersionHeader());
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    int status = conn.getResponseCode();
                    // Statuses of 400 and above are read from the error stream so their body still
                    // reaches PyzeRestAPIResponse, which decides success.
                    InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    // The error stream can be null, in which case the body stays empty.
                    while (in != null && (read = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                    }
                    conn.disconnect();
                    PyzeRestAPIResponse response = new PyzeRestAPIResponse(status, bytes.toString("UTF-8"));
                    if (response.isFailed()) {
                        Log.e("In-app request failed: " + response.getException().getMessage());
                    } else {
                        result = response.getJsonObject();
                    }
                } catch (Exception e) {
                    Log.e("In-app request failed: " + url, e);
                }
                // Any exception leaves result null, and the handler is posted in either case, so
                // the listener gets a callback even when the request fails.
                final JSONObject answer = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.handle(answer);
                    }
                });
            }
        }, "PyzeInApp").start();
    }
}
