/*
 * Small background-task runner built on one shared thread pool. onPreExecute runs inside execute()
 * on the calling thread, before the work is queued. The worker's result, or its failure, is posted
 * back through a Handler bound to the main looper. status moves from PENDING to RUNNING to
 * FINISHED, so callers can tell whether a task is still going.
 */
package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

import com.wellaren.util.ErrorLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs onPreExecute on the UI thread, doInBackground off it, then onPostExecute with its result on
 * the UI thread; onCancelled instead when doInBackground threw.
 */
public abstract class BaseAsyncTask {
    /**
     * A cached pool creates threads as needed and reuses idle ones, so several tasks can run at
     * once. Threads idle for a minute are released.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public enum TaskState {
        PENDING, RUNNING, FINISHED
    }

    /**
     * Volatile because it is written on the calling thread and the main thread, and may be read
     * from either.
     */
    public volatile TaskState status = TaskState.PENDING;

    public final void execute(Void... params) {
        // Set before onPreExecute, so a check made from inside it already sees RUNNING.
        this.status = TaskState.RUNNING;
        onPreExecute();
        final Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only RuntimeExceptions reach the catch, since doInBackground declares no
                    // checked exceptions.
                    final Object result = doInBackground();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // FINISHED is set on the main thread just before the callback, so the
                            // callback itself can already start a new task.
                            status = TaskState.FINISHED;
                            onPostExecute(result);
                        }
                    });
                } catch (RuntimeException ex) {
                    ErrorLogger.log(ex);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            status = TaskState.FINISHED;
                            onCancelled();
                        }
                    });
                }
            }
        });
    }

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected abstract void onCancelled();
}
