/*
 * Background service that, when given a config containing lista_timbrate, stores that list, posts
 * a progress notification and asks the server for its time through HttpCalls.time. The reply
 * arrives in timehandler, which fetches the worker's HttpData and shows a toast for success or
 * failure. getConfig returns the stored list, null until one is set, while doWork and
 * initialiseLatestResult both return empty objects.
 */
package it.dralelia.supernfc;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.gardarex.phonegap.plugin.backgroundservice.BackgroundService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class TimbraService extends BackgroundService {

    private final static String TAG = TimbraService.class.getSimpleName();

    /**
     * Created afresh on every non-null config.
     */
    HttpCalls http;
    JSONObject lista_timbrate;
    Utils utils;

    /**
     * Task from the latest time request; timehandler reads its result, so it must be assigned
     * before the worker's message is handled.
     */
    HttpWorker local_worker = null;

    @Override
    public void onCreate() {
        Log.d(TAG, "SERVIZIO NUOVO CREATO!");

    }

    @Override
    protected JSONObject initialiseLatestResult() {
        Log.d(TAG, "SERVIZIO do cose!");
        return new JSONObject();
    }

    @Override
    protected JSONObject doWork() throws JSONException {
        Log.d(TAG, "SERVIZIO faccio cose!");
        return new JSONObject();
    }

    @Override
    protected JSONObject getConfig() {
        return lista_timbrate;
    }

    @Override
    protected void setConfig(JSONObject config) {
        Log.d(TAG, "CHIAMATA CONFIG! "+config);
        Log.d(TAG, "CHIAMATA CONFIG! "+config);
        Log.d(TAG, "CHIAMATA CONFIG! "+config);
        Log.d(TAG, "CHIAMATA CONFIG! "+config);
        Log.d(TAG, "CHIAMATA CONFIG! "+config);

        if (config!=null){
            http = new HttpCalls(getApplicationContext());
            Log.d(TAG, "CHIAMATA CONFIG! "+config.toString());

            try {


                if (config.has("lista_timbrate")){
                    lista_timbrate = config.getJSONObject("lista_timbrate");

                    Log.d(TAG, "SETTATA CONFIG! "+lista_timbrate.toString());

                    Utils.notificaMessaggio("Invio timbrate in corso...", getApplicationContext());

                    // An IOException from time is caught below and leaves local_worker unchanged.
                    local_worker = http.time(timehandler);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the service, and HttpWorker's background messages are handled there.
     */
    private Handler timehandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handlo la response");
            // HttpWorker reports its outcome through sendEmptyMessage, which sets msg.what
            if(msg.what ==0) {
                HttpData data = null;
                try {
                    // get blocks until doInBackground has returned its HttpData; the worker sends
                    // what 0 just before returning, so the wait is short.
                    data = local_worker.get();
                } catch (Exception e) {
                    e.printStackTrace();
                    toast("Errore durante la lettura dell'orario dal server");
                    return;
                }

                if (data == null) {
                    toast("Errore durante la lettura dell'orario dal server");
                    return;
                }

                // result is set only after the reply parsed, so null means nothing usable arrived.
                if (data.result == null){
                    toast("Errore durante la lettura dell'orario dal server");
                    return;
                }


                try {

                    if (data!=null){
                          toast("Yeaaah!");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    toast("Errore durante la lettura dell'orario dal server");
                }
                Log.d(TAG, data.toString());
            } else {
                toast("Errore durante la lettura dell'orario dal server");
                Log.d(TAG, "Errore lettura orario");
            }
        }
    };
    private void toast(String s){
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
