package com.belnorex.yyad.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A background task run on the shared thread pool, so tasks run side by side. The result, or the
 * error doInBackground threw, is delivered on the main thread unless the task was cancelled.
 */
public abstract class ParallelAsyncTask<Params, Progress, Result> {
    /**
     * Bound to the main looper, so results arrive on the main thread whichever thread started the
     * task.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Atomic because cancel may run on any thread while the main thread reads the flag before
     * delivery.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private Future<?> future;

    protected abstract Result doInBackground(Params... params) throws Exception;

    protected void onPostExecute(Result result) {
    }

    protected void onError(Throwable e) {
    }

    /**
     * Starts the task. Empty params reach doInBackground as null, so a task typed on Void can be
     * started with no arguments.
     */
    @SuppressWarnings("unchecked")
    public final ParallelAsyncTask<Params, Progress, Result> execute(Object... args) {
        // The cast is unchecked and cannot fail under erasure, so wrongly typed args only show up
        // inside doInBackground.
        final Params[] params = args == null || args.length == 0 ? null : (Params[]) args;
        future = ((java.util.concurrent.ExecutorService) AsyncTask.THREAD_POOL_EXECUTOR).submit(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                Throwable error = null;
                try {
                    result = doInBackground(params);
                } catch (Throwable e) {
                    error = e;
                }
                final Result r = result;
                final Throwable t = error;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread just before delivery, so a cancel made after
                        // the background work finished still stops both callbacks.
                        if (cancelled.get()) {
                            return;
                        }
                        if (t != null) {
                            onError(t);
                        } else {
                            onPostExecute(r);
                        }
                    }
                });
            }
        });
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        // The flag is set first. Even when the future can no longer be cancelled and false is
        // returned, no callback that has not yet run will run.
        return future != null && future.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }
}
