/*
 * Runs upload tasks on AsyncTask executors, or stores them to disk when they can't run now. A
 * lazily made single instance checks network state and a static count of running tasks, capped at
 * MAXIMUM_POOL_SIZE. Each scheduled task raises the count, and its ServiceAsyncTask lowers it in
 * onPostExecute after calling the task's listener. Running a task builds a PyzeNetworkManager and
 * calls save, so the disk storage and backoff there also apply.
 */
package com.valravik.android.service.client;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.valravik.android.PyzeMetrics;
import com.valravik.android.db.PyzeStorageEntity;
import com.valravik.android.service.PyzeException;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules tasks for execution, or stores them on disk when they can't run now.
 *
 */
public class SerialTaskExecutor {

    private static SerialTaskExecutor mSerialTaskExecutor;

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors the cap is 4*2+1 = 9 tasks running at once.
     */
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static int taskRunningCount = 0;


    public static SerialTaskExecutor NewInstance(){
        if(mSerialTaskExecutor == null){
            mSerialTaskExecutor = new SerialTaskExecutor();
        }
        return mSerialTaskExecutor;
    }

    private SerialTaskExecutor() {

    }

    /**
     *
     * @param task serialTask instance
     * @param context
     */
    public void addToQueue(Task task, Context context){
        if(task == null){
            return;
        }

        if(PyzeMetrics.haveNetworkConnection(context) && taskRunningCount < MAXIMUM_POOL_SIZE){
            this.scheduleNext(context, task);
        }else{
            // Data that came from disk gets no second copy; new data is saved with the current
            // time as its timestamp.
            if(!task.isDataFromDisk()){
                PyzeStorageEntity entity = new PyzeStorageEntity();
                entity.setClassName(task.getClassName());
                try {
                    entity.setJsonData(task.getJsonObject().toString(2));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                entity.setTimestamp(System.currentTimeMillis());
                entity.setType(PyzePost.OperationType.SAVE.getType());
                PyzeStorageEntity.save(context, entity);
            }else{
                Log.d("SerialTaskExecutor: Duplicate File write avoided.");
                // the file stays on disk; ends the upload it was part of, as no answer will come
                PyzeStorageEntity.resetSyncStatus();
            }
        }
    }


    private synchronized void scheduleNext(Context ctx, Task serialTask ) {
        int buildVersion = -1;
        if (serialTask != null) {

            // Counted before the executor is picked, so the cap in addToQueue also counts tasks
            // still queued on the serial executor.
            ++taskRunningCount;
            try {
                // major version number, e.g. "10" from "10.0"
                buildVersion = Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]);
            } catch (NumberFormatException e) {
                // a release name that isn't a number, e.g. a preview's letter
                buildVersion = Build.VERSION.SDK_INT;
            }

            // With the parsing above, "10.0" gives 10; a task reaches an executor only when the
            // version is 3 or above.
            if (buildVersion >= 3) {
                if (isFreeMemoryLow(ctx)) {
                    // Under low memory, tasks run one at a time on the shared serial executor;
                    // otherwise they run on the thread pool. The token string is passed to
                    // doInBackground, which doesn't read it.
                    new ServiceAsyncTask(serialTask).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "ExecuteToken" + taskRunningCount);
                } else {
                    try {
                        new ServiceAsyncTask(serialTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ExecuteToken" + taskRunningCount);
                    } catch (NoSuchFieldError e) {
                        new ServiceAsyncTask(serialTask).execute();
                    }
                }
            }
        }
    }

    /*
    Check if available memeory of the application is low.
     */
    public boolean isFreeMemoryLow(Context ctx) {
        ActivityManager actManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // Memory counts as low if the system already flags it, or if free memory is within 5%
        // above the threshold: with a 100 MB threshold, 104 MB free counts as low and 106 MB does
        // not.
        if (memInfo.lowMemory) {
            return true;
        } else {
            long memAvail = ((long) (memInfo.threshold * 1.05));
            if (memAvail >= memInfo.availMem)
                return true;
            return false;
        }
    }



    // this AsyncTask runs on the Thread pool passed, and executes the task passed and returns the response.
    public static class ServiceAsyncTask extends AsyncTask<String, Void, PyzeRestAPIResponse> {
        private Context context;
        private String className;
        private PyzePost.PyzePyzeServiceResponseListener listener;
        private JSONObject jsonObject;
        private PyzePost.OperationType type;
        private boolean mIsDataFromDisk;

        /**
         * Copies what the run needs out of the task; the Task itself isn't kept.
         */
        public ServiceAsyncTask(Task task){
            this.context = task.getContext();
            this.className = task.getClassName();
            this.listener = task.getListener();
            this.jsonObject = task.getJsonObject();
            this.type = task.getType();
            this.mIsDataFromDisk = task.isDataFromDisk();
        }

        @Override
        protected PyzeRestAPIResponse doInBackground(String... strings) {
            PyzeRestAPIResponse responseInfo = null;

            try {
                // Only SAVE is handled; any other type leaves the result null.
                switch (type) {
                    case SAVE:
                        PyzeNetworkManager networkManager = new PyzeNetworkManager(className, jsonObject, context, mIsDataFromDisk);
                        responseInfo = networkManager.save();
                        break;
                }
            } catch (PyzeException e) {
                // A PyzeException is logged, and the listener then receives null.
                Log.e("Error-" + e.getMessage(), e);
            }

            return responseInfo;
        }

        @Override
        protected void onPostExecute(PyzeRestAPIResponse responseObject) {
            super.onPostExecute(responseObject);
            if (listener != null) {
                listener.handleResponse(responseObject);
            }

            // Runs on the main thread after the listener; the guard keeps the shared count from
            // going below zero.
            if(taskRunningCount != 0) {
                --taskRunningCount;
            }
        }

    }
}
