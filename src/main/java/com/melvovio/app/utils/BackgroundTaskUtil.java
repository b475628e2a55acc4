/*
 * Runs a task in three steps: onPreExecute on the calling thread, doInBackground on a thread of a
 * shared static pool, then onPostExecute on the main thread with whatever doInBackground returned.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a task's doInBackground off the main thread, then its onPostExecute on it.
 */
public final class BackgroundTaskUtil {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private BackgroundTaskUtil() {
    }

    public interface IBackgroundTask {
        Context getContext();

        void onPreExecute(String taskId);

        Object doInBackground(String taskId, Object param);

        void onProgressUpdate(String taskId, Object param);

        void onPostExecute(String taskId, Object result);
    }

    public static void execute(final IBackgroundTask task, final String taskId, final Object param) {
        task.onPreExecute(taskId);
        // The Handler is bound to the main looper, so posting to it from the pool thread moves
        // onPostExecute back to the UI thread, where views may be touched.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            final Object result = task.doInBackground(taskId, param);
            mainThread.post(() -> task.onPostExecute(taskId, result));
        });
    }
}
