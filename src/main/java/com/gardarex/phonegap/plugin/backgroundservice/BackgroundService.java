/*
 * Runs a periodic job for an Android service on the main thread and keeps the job's latest JSON
 * result. enableTimer posts timerTask on a main-looper Handler after period ms. Each run calls
 * doWork, stores its result and posts itself again, so the job repeats until disableTimer or
 * cleanupService removes the callback. getLatestResult falls back to initialiseLatestResult while
 * no run has stored a result. Callers reach the running instance through the ServiceBinder that
 * onBind returns.
 */
package com.gardarex.phonegap.plugin.backgroundservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BackgroundService extends Service {

    private final static String TAG = BackgroundService.class.getSimpleName();

    /**
     * Bound to the main looper, so timerTask runs on the main thread whichever thread calls
     * enableTimer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private JSONObject latestResult;
    /**
     * Once true, latestResult counts as set even when the value stored in it is null.
     */
    private boolean latestResultInitialised = false;
    /**
     * Delay in ms, written by enableTimer and read again at every repost, so each chain follows
     * the latest value.
     */
    private long period;

    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            try {
                latestResult = doWork();
                latestResultInitialised = true;
            } catch (JSONException e) {
                Log.e(TAG, "doWork fallito", e);
            }
            // Reposts after a success and after a JSONException, so one failed run does not stop
            // the timer; any other exception leaves run before this line and ends the chain.
            handler.postDelayed(this, period);
        }
    };

    protected abstract JSONObject initialiseLatestResult();

    protected abstract JSONObject doWork() throws JSONException;

    protected abstract JSONObject getConfig();

    protected abstract void setConfig(JSONObject config);

    protected void onTimerEnabled() {
    }

    protected void onTimerDisabled() {
    }

    /**
     * Calls initialiseLatestResult at most once, and never after a timer run has already stored a
     * result.
     */
    protected JSONObject getLatestResult() {
        if (!latestResultInitialised) {
            latestResult = initialiseLatestResult();
            latestResultInitialised = true;
        }
        return latestResult;
    }

    protected void enableTimer(long milliseconds) {
        // Removing any pending run first keeps a single chain: enableTimer(1000) then
        // enableTimer(5000) leaves one run every 5000 ms. The first run comes one period later,
        // not at once.
        handler.removeCallbacks(timerTask);
        period = milliseconds;
        onTimerEnabled();
        handler.postDelayed(timerTask, period);
    }

    protected void disableTimer() {
        handler.removeCallbacks(timerTask);
        onTimerDisabled();
    }

    protected void cleanupService() {
        handler.removeCallbacks(timerTask);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and every binder returns this same service instance.
        return new ServiceBinder();
    }

    public class ServiceBinder extends Binder {
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }
}
