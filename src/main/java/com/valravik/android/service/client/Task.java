/*
 * Holds the data for one send, none of it changeable after construction: the context, the record's
 * class name, the JSON body, the response listener, the operation type, and whether the record
 * came from the disk cache. PyzePost.save builds a Task and hands it to SerialTaskExecutor, which
 * reads the values back through the getters.
 */
package com.valravik.android.service.client;

import android.content.Context;

import org.json.JSONObject;

/**
 * One record to send, as SerialTaskExecutor runs or stores it.
 */
public class Task {

    private final Context context;
    private final String className;
    private final JSONObject jsonObject;
    private final PyzePost.PyzePyzeServiceResponseListener listener;
    private final PyzePost.OperationType type;
    /**
     * True when the record was read back from disk rather than just produced. PyzePost.save, given
     * the same flag, resets the sync status when the user has opted out.
     */
    private final boolean isDataFromDisk;

    public Task(Context context, String className, JSONObject jsonObject,
                PyzePost.PyzePyzeServiceResponseListener listener,
                PyzePost.OperationType type, boolean isDataFromDisk) {
        this.context = context;
        this.className = className;
        this.jsonObject = jsonObject;
        this.listener = listener;
        this.type = type;
        this.isDataFromDisk = isDataFromDisk;
    }

    public Context getContext() {
        return context;
    }

    public String getClassName() {
        return className;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public PyzePost.PyzePyzeServiceResponseListener getListener() {
        return listener;
    }

    public PyzePost.OperationType getType() {
        return type;
    }

    public boolean isDataFromDisk() {
        return isDataFromDisk;
    }
}
