/*
 * Builds the endpoint URLs used by the SDK's REST calls. Every getter passes its built-in URL
 * through onServer, so a server set with setServerUrl replaces the host and keeps the path. The
 * in-app and tag getters first choose between production and dev-mode URLs, using PyzeMetrics'
 * dev-mode flag read with PyzeManager's context on each call.
 */
package com.valravik.android.service;

import com.valravik.android.PyzeManager;
import com.valravik.android.PyzeMetrics;

/**
 * The Pyze Rest API handler
 */
public class PyzeRestAPI
{
    private static final String PyzeRestAPI_API_URL = "https://mj.vendor.example";

    private static final String IN_APP_MSG_COUNT = "count/";
    private static final String IN_APP_MSG_METADATA = "newUnFetched/";
    private static final String IN_APP_MSG_GET_MESSAGE = "getmessage/";
    private static final String IN_APP_MSG_GET_MESSAGE_ALL = "getInAppMessages";

    private static String PyzeRestAPI_API_URL_CLASSES = "/";

    //Pyze EndPoints
    private static final String PYZE_IN_APP_END_POINT = "https://inapp-ext.vendor.example/api/inapp/";
    private static final String PYZE_PER_ENDPOINT = "https://tags-ext.vendor.example/api/user-personalization/gettags";
    private static final String PYZE_DEVMODE_INAPP_ENDPOINT = "https://inapp-ext-dev.vendor.example/api/devmode/inapp/";
    private static final String PYZE_DEVMODE_PER_ENDPOINT = "https://tags-ext-dev.vendor.example/api/devmode/user-personalization/gettags";

    private static final String GET_TAGS = "https://growth.vendor.example/api/user-personalization/gettags";

    /**
     * Server that every endpoint is sent to, keeping the endpoint's path; null or empty keeps the
     * default hosts.
     */
    private static String sServerUrl;

    public static void setServerUrl(String serverUrl)
    {
        sServerUrl = serverUrl;
    }

    private static String onServer(String url)
    {
        if (sServerUrl == null || sServerUrl.isEmpty())
            return url;
        return sServerUrl.replaceAll("/+$", "") + url.replaceFirst("^https://[^/]+", "");
    }

    public static String getPyzeRestAPIAPIUrl()
    {
        // The base URL has no path, so with an override set this returns the override alone,
        // without its trailing slash.
        return onServer(PyzeRestAPI_API_URL);
    }

    public static String getPyzeRestApiUrlClasses()
    {
        return getPyzeRestAPIAPIUrl()+PyzeRestAPI_API_URL_CLASSES;
    }

    public static String getPyzeInAppEndPoint(){
        String result = PyzeMetrics.getDevModeMetaValue(PyzeManager.getContext()) ? PYZE_DEVMODE_INAPP_ENDPOINT : PYZE_IN_APP_END_POINT;
        return onServer(result);
    }

    public static String getUnreadMessageCountApi(){
        return getPyzeInAppEndPoint() + IN_APP_MSG_COUNT;
    }

    public static String getUnreadMessageMetadataApi(){
        return getPyzeInAppEndPoint() + IN_APP_MSG_METADATA;
    }

    public static String getUnreadMessageApi(){
        return getPyzeInAppEndPoint()+ IN_APP_MSG_GET_MESSAGE;
    }

    public static String getAllUnreadMessagesApi(){
        return getPyzeInAppEndPoint() + IN_APP_MSG_GET_MESSAGE_ALL;
    }

    public static String getTagsUrl()
    {
        // Uses the same dev-mode choice as the in-app endpoint, so both follow one flag.
        String result = PyzeMetrics.getDevModeMetaValue(PyzeManager.getContext()) ? PYZE_DEVMODE_PER_ENDPOINT : PYZE_PER_ENDPOINT;
        return onServer(result);
    }
}
