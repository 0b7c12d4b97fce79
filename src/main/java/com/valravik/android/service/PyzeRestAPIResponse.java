/*
 * Wraps an HTTP status code and body, or marks a request whose data was stored on disk instead of
 * sent. A stored response uses status 0 and counts as failed under every check. getException turns
 * that state, or the body's "code" and "error" JSON keys, into a PyzeException.
 */
package com.valravik.android.service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pyze REST API HTTP Response wrapper class.
 */
public class PyzeRestAPIResponse
{
    static final String RESPONSE_ERROR_JSON_KEY = "error";
    static final String RESPONSE_CODE_JSON_KEY = "code";
    private String mResponse;
    private int mResponseCode;
    private boolean isSavedOffline = false;

    public PyzeRestAPIResponse(int responseCode, String response)
    {
        mResponseCode = responseCode;
        mResponse = response;
    }

    public PyzeRestAPIResponse(boolean isSaved){
        mResponseCode = 0;
        isSavedOffline = isSaved;
    }

    public JSONObject getJsonObject()
    {
        try
        {
            if(isSavedOffline){
                return new JSONObject();
            }
            return new JSONObject(mResponse);
        }
        catch (JSONException e)
        {
            // A body that isn't a JSON object gives null, which getException turns into error 107.
            return null;
        }
    }

    public boolean isFailed()
    {
        return isSavedOffline || hasConnectionFailed() || hasErrorCode();
    }

    private boolean hasConnectionFailed()
    {
        return isSavedOffline || mResponseCode == 0;
    }

    public boolean hasErrorCode()
    {
        // Anything outside 200 to 299 is an error, so 0 (no connection) and 3xx redirects count
        // too.
        return isSavedOffline || mResponseCode < 200 || mResponseCode >= 300;
    }

    public boolean isStatusCode200Or400(){
        // Integer division by 100 keeps the hundreds digit, e.g. 404/100 is 4 and 201/100 is 2; a
        // stored response's 0 gives false.
        return mResponseCode/100 == 2 || mResponseCode/100 == 4;
    }


    public PyzeException getException()
    {
        // Checked first, so a stored or status-0 response gives 100 before the body is looked at.
        if (hasConnectionFailed())
            return new PyzeException(100, "Connection to PyzeRestAPI servers failed.");
        if (!hasErrorCode())
            return new PyzeException(119, "getException called with successful response");

        JSONObject json = getJsonObject();
        if (json == null)
            return new PyzeException(107, "Invalid response from PyzeRestAPI servers.");

        String error;
        int code;
        try
        {
            code = json.getInt(RESPONSE_CODE_JSON_KEY);
        }
        catch (JSONException e)
        {
            // A missing or non-integer "code" falls back to 109, and a missing "error" falls back
            // to a fixed message.
            code = 109;
        }

        try
        {
            error = json.getString(RESPONSE_ERROR_JSON_KEY);
        }
        catch (JSONException e)
        {
            error = "Error undefinted by PyzeRestAPI server.";
        }
        return new PyzeException(code, error);
    }

    public static PyzeException getConnectionFailedException(String log)
    {
        return new PyzeException(100, "Connection failed with PyzeRestAPI servers.  Log: " + log);
    }

    public static PyzeException getConnectionFailedException(Throwable t)
    {
        return getConnectionFailedException(t.getMessage());
    }

    public int getStatusCode(){
        return mResponseCode;
    }

}
