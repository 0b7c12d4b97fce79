package com.valravik.android.service.client;

import android.content.Context;

import com.valravik.android.db.PyzeLocalStore;
import com.valravik.android.db.PyzeStorageEntity;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.utils.Log;

import org.json.JSONObject;

/**
 * Posts one record of a class ("i", "t", "s", "e", ...) to the server through SerialTaskExecutor.
 */
public class PyzePost {

    public enum OperationType {
        SAVE(1);

        private final int type;

        OperationType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public interface PyzePyzeServiceResponseListener {
        void handleResponse(PyzeRestAPIResponse response);
    }

    /**
     * While the user has opted out ("setUserOptOut"), nothing is sent or stored.
     */
    public static void save(Context context, String className, JSONObject jsonObject,
                            PyzePyzeServiceResponseListener listener, boolean isDataFromDisk) {
        if (PyzeLocalStore.getInstance().getFromPreferences("setUserOptOut", false)) {
            Log.d("User opted out: " + className + " record not sent.");
            if (isDataFromDisk) {
                // ends the disk upload this record was part of
                PyzeStorageEntity.resetSyncStatus();
            }
            return;
        }
        SerialTaskExecutor.NewInstance().addToQueue(
                new Task(context, className, jsonObject, listener, OperationType.SAVE, isDataFromDisk), context);
    }
}
