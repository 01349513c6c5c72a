/*
 * Builds signed requests to the remote service and runs each on a new HttpWorker. Each call
 * resolves the base URL through Config.retreiveGecosURL, appends a service path, adds ts and auth
 * to the JSON parameters and starts the worker, which reports its outcome to the caller's Handler.
 */
package it.dralelia.supernfc;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

public class HttpCalls {

    /**
     * Read when the object is constructed, so Config.initInstance must already have run or c stays
     * null.
     */
    Config c = Config.getInstance();
    Context ctx;

    public HttpCalls( Context ctx){
        this.ctx =ctx;
    }

    /**
     * ts is the current time in whole seconds, so 1700000000123 ms gives 1700000000; auth is that
     * string plus a fixed suffix passed through Crypt.doSHA1. If the hashing throws, neither key
     * is added.
     */
    private JSONObject add_auth(JSONObject parms) {

        String auth, time;

        try {
            time = Long.toString(new Date().getTime() / 1000);
            auth = time + "AUTH_SECRET_PLACEHOLDER";
            auth = Crypt.doSHA1(auth);
            parms.put("ts", time);
            parms.put("auth", auth);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return parms;
    }

    public HttpWorker time(Handler handler) throws IOException {
        HttpData data = new HttpData();

        String URL = c.retreiveGecosURL(ctx);
        if (URL!=null){
            Log.d("GECOS URL", URL);
        }

        // The path is appended directly, so the base URL has to end with a slash.
        data.setRequestUrl(URL + "service/timeservice");
        data.handler = handler;

        JSONObject json = new JSONObject();
        try {
            json = add_auth(json);
            data.params = json;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }

        HttpWorker r = new HttpWorker();
        r.execute(data);

        return r;

    }

    public HttpWorker timbrata(JSONObject timbrata, Handler handler) throws IOException {
        HttpData data = new HttpData();
        String URL = c.retreiveGecosURL(ctx);

        data.setRequestUrl(URL + "service/timbrata");
        data.handler = handler;

        try {
            timbrata = add_auth(timbrata);
            data.params = timbrata;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }

        HttpWorker r = new HttpWorker();
        r.execute(data);

        return r;

    }
}
