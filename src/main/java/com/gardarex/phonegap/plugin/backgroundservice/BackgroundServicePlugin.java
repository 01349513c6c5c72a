/*
 * Cordova plugin for five actions, each aimed at a BackgroundService whose class name is args[0].
 * stopService stops the service directly. The other four start the service, bind to it, do the
 * action in onServiceConnected and then unbind. Results reach callbackContext asynchronously,
 * after execute has returned.
 */
package com.gardarex.phonegap.plugin.backgroundservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundServicePlugin extends CordovaPlugin {

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Unknown actions return false before args is read, which lets Cordova report them as
        // unknown.
        if (!Arrays.asList("setConfiguration", "enableTimer", "disableTimer", "getStatus", "stopService").contains(action)) {
            return false;
        }
        final Context ctx = cordova.getActivity().getApplicationContext();
        Intent intent = new Intent();
        // A missing args[0] throws JSONException, and it propagates out of execute.
        intent.setClassName(ctx, args.getString(0));

        if (action.equals("stopService")) {
            ctx.stopService(intent);
            callbackContext.success();
            return true;
        }

        // The bind below uses flags 0, without BIND_AUTO_CREATE, so it only connects to a running
        // service. startService creates the service first and keeps it alive after the unbind at
        // 145.
        ctx.startService(intent);
        boolean bound = ctx.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast holds only when the named class is a BackgroundService running in this
                // process.
                BackgroundService service = ((BackgroundService.ServiceBinder) binder).getService();
                try {
                    if (action.equals("setConfiguration")) {
                        // args[1] must be a JSON object here and a number of ms for enableTimer. A
                        // bad value becomes an error callback through the catch below.
                        service.setConfig(args.getJSONObject(1));
                        callbackContext.success();
                    } else if (action.equals("enableTimer")) {
                        service.enableTimer(args.getLong(1));
                        callbackContext.success();
                    } else if (action.equals("disableTimer")) {
                        service.disableTimer();
                        callbackContext.success();
                    } else {
                        // Only getStatus is left in this branch; the status object pairs the
                        // service's config with its latest result.
                        JSONObject status = new JSONObject();
                        status.put("config", service.getConfig());
                        status.put("latestResult", service.getLatestResult());
                        callbackContext.success(status);
                    }
                } catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                }
                // Unbinding after every action keeps repeated calls from piling up connections.
                ctx.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // bindService returns false when no such service resolves. startService has already been
        // tried by then.
        if (!bound) {
            callbackContext.error("Servizio non trovato: " + args.getString(0));
        }
        // Stays true on the error path as well, so the failure is reported only through the
        // callback.
        return true;
    }
}
