/*
 * Sends one HttpData request as a form-encoded POST on a background thread and parses the reply as
 * JSON. The body holds auth, ts, and the request parameters serialised under the JSON key. The
 * request's Handler gets what 0 after a successful parse, or 10 on an I/O or JSON error. The same
 * HttpData is returned, so callers of AsyncTask.get can read its result.
 */
package it.dralelia.supernfc;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpWorker extends AsyncTask<HttpData, Integer, HttpData> {

    @Override
    protected HttpData doInBackground(HttpData... params) {
        final HttpData parm = params[0];

        try {
            String auth, time;

            // Calcoliamo e inseriamo sempre il token di sicurezza
            time = Long.toString(new Date().getTime() / 1000);

            // Computed again here, so these form fields can carry a later second than the ts that
            // HttpCalls already placed inside params.
            auth = time + "AUTH_SECRET_PLACEHOLDER";

            auth = Crypt.doSHA1(auth);

            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("auth", auth);
            builder.appendQueryParameter("ts", time);
            builder.appendQueryParameter("JSON", parm.params.toString());

            // Gives the percent-encoded key=value&key=value string without a leading question
            // mark, which is the form-body format.
            String query = builder.build().getEncodedQuery();

            Log.d("Conn", parm.getURL());

            // Apriamo la connessione al ns server e mandiamo i dati

            URL url = new URL(parm.getURL());


            // getInputStream throws for 4xx and 5xx replies, which end up in the IOException
            // handler with what 10.
            HttpURLConnection  conn = (HttpURLConnection) url.openConnection();

            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");

            OutputStreamWriter request = new OutputStreamWriter(conn.getOutputStream());
            request.write(query);
            request.flush();
            request.close();

            InputStreamReader isr = new InputStreamReader(conn.getInputStream());
            BufferedReader reader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;

            // Lo stream ritornato dalla nostra piattaforma (json)
            // viene raccolto e parsato
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with newlines, which the JSON parser treats as whitespace.
                sb.append(line + "\n");
            }

            String response = sb.toString();
            isr.close();
            reader.close();

            if (response != null) {
                Log.d("RESULT", response);
                parm.result = new JSONObject(response);



                // Sent before this method returns, so a Handler that calls get on the task may
                // briefly wait for the return.
                parm.handler.sendEmptyMessage(0);
            } else {
                Log.d("RESULT","noresp");
                parm.result = null;
                parm.http_code = 999;
                parm.handler.sendEmptyMessage(1);
            }


        } catch (IOException e) {

                parm.handler.sendEmptyMessage(10);

            e.printStackTrace();
        } catch (JSONException e) {
            parm.handler.sendEmptyMessage(10);
            e.printStackTrace();
        }


        return parm;
    }

}
