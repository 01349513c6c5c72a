/*
 * Carries one request and its outcome between HttpCalls, HttpWorker and the caller: target URL,
 * JSON parameters, the Handler to notify, and the parsed reply or status code.
 */
package it.dralelia.supernfc;

import android.os.Handler;

import org.json.JSONObject;

public class HttpData {

    public Handler handler;
    public JSONObject result;
    public int http_code;
    public JSONObject params;
    private String URL;

    public void setRequestUrl(String url) {
        this.URL = url;
    }

    public String getURL() {
        return this.URL;
    }



}
