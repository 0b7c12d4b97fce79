/*
 * Sends one JSON record to the classes endpoint as a POST, or stores it as a PyzeStorageEntity
 * file when it can't be sent. A retry counter in preferences, mirrored by a static field shared by
 * all instances, counts consecutive 5xx answers and drives a backoff. While the counter is
 * non-zero, sending waits until the stored next-retry time, and any non-5xx answer resets it.
 * Records that came from disk are never written to disk again by this class.
 */
package com.valravik.android.service.client;

import android.content.Context;

import com.valravik.android.PyzeMetrics;
import com.valravik.android.db.PyzeLocalStore;
import com.valravik.android.db.PyzeStorageEntity;
import com.valravik.android.service.PyzeException;
import com.valravik.android.service.PyzeRestAPI;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for making network operations.
 */

public class PyzeNetworkManager {

    private static final String RETRY_COUNT = "RETRY_COUNT";
    private static final String NEXT_RETRY_TIME = "NEXT_RETRY_TIME";
    private static final int MAX_RETRIES = 11;
    private static final int RETRY_WHEN_500 = 2;

    /**
     * Loaded once when the class is first used; save keeps this field and the stored preference
     * equal.
     */
    private static int retryCount = PyzeLocalStore.getInstance().getFromPreferences(RETRY_COUNT, 0);

    private String className;
    private JSONObject jsonObject;
    private Context context;
    private boolean mIsDataFromLocalDisk;

    public PyzeNetworkManager(String c, JSONObject o, Context ctx, boolean isLocalDisk){
        className = c;
        jsonObject = o;
        context = ctx;
        mIsDataFromLocalDisk = isLocalDisk;
    }


    /**
     * Save data to server. If failed then save to local disk.
     * @return the server response, or null
     * @throws PyzeException
     */
    public PyzeRestAPIResponse save() throws PyzeException {
        HttpURLConnection conn = null;
        PyzeRestAPIResponse response = null;

        try {
            boolean isNetworkConected = PyzeMetrics.haveNetworkConnection(context);
            boolean weCanSendRequestsRightNow = checkIfWeCanSendRequests();

            // When offline or still inside the backoff window, the record is kept on disk and a
            // stored-offline response is returned, or null when the record already came from disk.
            if(!isNetworkConected || !weCanSendRequestsRightNow) {
                if(!mIsDataFromLocalDisk) {
                    // do not write to disk if the data is already from disk.
                    PyzeStorageEntity entity = new PyzeStorageEntity();
                    entity.setClassName(className);
                    entity.setJsonData(jsonObject.toString(2));
                    entity.setTimestamp(System.currentTimeMillis());
                    entity.setType(PyzePost.OperationType.SAVE.getType());
                    PyzeStorageEntity.save(context, entity);
                    Log.d("PyzeServiceClient: File written to disk.");
                    response = new PyzeRestAPIResponse(true);
                }else{
                    Log.d("PyzeServiceClient: Duplicate File write operation avoided.");
                }
                return response;
            }

            URL url = new URL(PyzeRestAPI.getPyzeRestApiUrlClasses());
            conn = (HttpURLConnection) url.openConnection();
            conn.addRequestProperty("t", className);
            conn.addRequestProperty("Content-Type", "application/json");
            conn.addRequestProperty("v", PyzeMetrics.getPyzeVersionHeader());
            // Added after the offline check, so records stored at the top lack sentEpoch while
            // those stored after a 5xx carry it.
            jsonObject.put("sentEpoch", System.currentTimeMillis());
            conn.setDoOutput(true);
            PrintWriter w = new PrintWriter(conn.getOutputStream());
            w.print(jsonObject.toString());
            w.flush();
            w.close();
            // Very important, this is where the code gets hit for actual POST, do not remove this line

            int statusCode = conn.getResponseCode();
            if (!isStatus5XX(statusCode)) {
                // Everything is fine just return the response; the server answered, so the retry
                // count starts again from zero.
                PyzeLocalStore.getInstance().saveToPreferences(RETRY_COUNT, retryCount = 0);
                // Bodies for 400 and above come from getErrorStream, since
                // HttpURLConnection.getInputStream throws IOException for those codes.
                response = new PyzeRestAPIResponse(statusCode, convertInputStreamToString(statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream()));
                return response;
            }

            PyzeLocalStore.getInstance().saveToPreferences(RETRY_COUNT, ++retryCount);
            // Backoff grows only on even counts: 2 waits 2^2*100 = 400 ms, 4 waits 1600 ms, and 10
            // waits 102400 ms; odd counts keep the earlier stored time.
            if(retryCount%RETRY_WHEN_500 == 0){
                setWaitTime(retryCount);
            }

            // Exactly the eleventh consecutive 5xx starts an async delete of all stored files
            // instead of storing this record.
            if(retryCount == MAX_RETRIES){
                new PyzeStorageEntity.FileDeleteAllAsyncTask().execute(context);
            }else{
                if(!mIsDataFromLocalDisk) {
                    // Server error: keep the data on disk to send later.
                    PyzeStorageEntity entity = new PyzeStorageEntity();
                    entity.setClassName(className);
                    entity.setJsonData(jsonObject.toString(2));
                    entity.setTimestamp(System.currentTimeMillis());
                    entity.setType(PyzePost.OperationType.SAVE.getType());
                    PyzeStorageEntity.save(context, entity);
                    Log.d("PyzeServiceClient: File written to disk.");
                    Log.d("Connection to PyzeRestAPI servers failed, with status code: " + statusCode);
                    response = new PyzeRestAPIResponse(true);
                    return response;
                }
            }

            // Reached for a 5xx when the record came from disk or on the eleventh retry; the
            // caller gets the 5xx status and body.
            response = new PyzeRestAPIResponse(statusCode, convertInputStreamToString(statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream()));

        } catch (JSONException e) {
            // A JSON error skips the rest and returns response, which is still null at every point
            // that can throw it.
            e.printStackTrace();
        } catch (MalformedURLException e) {

            e.printStackTrace();
            // URL and I/O failures become PyzeException code 100, carrying the exception message.
            throw PyzeRestAPIResponse.getConnectionFailedException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw PyzeRestAPIResponse.getConnectionFailedException(e);
        } catch (Exception e) {
            throw PyzeRestAPIResponse.getConnectionFailedException(e);
        } finally {
            // Disconnects on every path, including the early returns above.
            if (conn != null)
                conn.disconnect();
        }
        return response;
    }

    private String convertInputStreamToString(InputStream stream ) throws IOException {
        // Lines are joined without their line breaks.
        BufferedReader buffReader = new BufferedReader(new InputStreamReader(stream));
        String line = "";
        String result = "";
        while ((line = buffReader .readLine()) != null) {
            result += line;
        }

        if (stream != null)
            stream.close();
        return result;
    }

    private boolean isStatus5XX(int statusCode){
        return statusCode/100 == 5;
    }

    private void setWaitTime(int mRetryCount){
        // The delay is 2^n times 100 ms from now, stored in preferences as an absolute epoch time.
        long nextRetryTime = (long) Math.pow(2, mRetryCount) * 100;
        long next = System.currentTimeMillis() + nextRetryTime;
        PyzeLocalStore.getInstance().saveToPreferences(NEXT_RETRY_TIME, next);
    }

    private boolean checkIfWeCanSendRequests(){
        // A zero counter always allows sending; otherwise the stored time must have passed, and a
        // missing value (0) counts as passed.
        return (retryCount == 0) ||
                PyzeLocalStore.getInstance().getFromPreferences(NEXT_RETRY_TIME, 0L) < System.currentTimeMillis();
    }

}
