/*
 * Runs the delegate's doLogic on an AsyncTask while a Timer counts mMilliseconds, and reports the
 * outcome only after both are done, so it never comes sooner than the minimum time. Both
 * completions run on the main thread: onPostExecute through AsyncTask, and the timer through a
 * Handler on the context's main looper. Whichever finishes second sees the other's Finished status
 * and calls notifyResult. Example: with 500 ms and a 200 ms task the result comes at about 500 ms;
 * with an 800 ms task it comes at about 800 ms.
 */
package com.seltevo.tukuoroclient;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import java.util.Timer;
import java.util.TimerTask;

public class MinTimeOperation {

    private final int mMilliseconds;
    private TaskStatus mTaskStatus;
    private TimerStatus mTimerStatus;
    private final MinTimeOperationDelegate mDelegate;
    private final Context mContext;
    private Throwable mTaskError;

    public MinTimeOperation(int milliseconds, Context context, MinTimeOperationDelegate delegate) {
        mMilliseconds = milliseconds;
        mDelegate = delegate;
        mContext = context;
    }

    public void start() {
        mTaskStatus = TaskStatus.Running;
        AsyncTask<Void, Void, Throwable> task = new AsyncTask<Void, Void, Throwable>() {

            @Override
            protected Throwable doInBackground(Void... args) {
                try {
                    mDelegate.doLogic();
                }
                catch (Throwable e) {
                    // A throwable from doLogic is returned instead of thrown, so it reaches
                    // onPostExecute and later goes to doError.
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Throwable throwable) {
                // The error is stored before the status changes, so notifyResult, called from here
                // or from the timer, sees the final error value.
                mTaskError = throwable;
                mTaskStatus = TaskStatus.Finished;
                if (mTimerStatus == TimerStatus.Finished) {
                    notifyResult();
                }
            }
        };
        task.execute();

        mTimerStatus = TimerStatus.Running;
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // The one task has fired, so the timer's thread is ended.
                t.cancel();
                // TimerTask.run executes on the Timer's own thread, so the status update is posted
                // to the main thread, where onPostExecute also runs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTimerStatus = TimerStatus.Finished;
                        if (mTaskStatus == TaskStatus.Finished) {
                            notifyResult();
                        }
                    }
                });
            }
        }, mMilliseconds);
    }

    private void notifyResult() {
        // Exactly one of doResult and doError is called, depending on whether doLogic threw.
        if (mTaskError == null) {
            mDelegate.doResult();
        }
        else {
            mDelegate.doError(mTaskError);
        }
    }

    private void runOnUiThread(Runnable runnable) {
        new Handler(mContext.getMainLooper()).post(runnable);
    }

    public interface MinTimeOperationDelegate {
        @WorkerThread void doLogic();
        @UiThread void doResult();
        @UiThread void doError(Throwable e);
    }

    private enum TimerStatus {
        Pending,
        Running,
        Finished
    }
    private enum TaskStatus {
        Pending,
        Running,
        Finished
    }
}
