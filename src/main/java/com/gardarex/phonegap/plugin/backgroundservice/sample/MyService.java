/*
 * Tracks the device location and a set of configured points, and reports which points have been
 * reached. setConfig receives a JSON array of points, and for each one registers a 10 m proximity
 * alert plus a broadcast receiver that listens on an action unique to that point. When an alert
 * fires, the receiver marks the point as reached and records the time in mappaProssimita and
 * mappaOrari. A location listener keeps the latest coordinates. run is called on each fix and from
 * doWork, and writes those coordinates and the reached points into msg, which doWork returns
 * wrapped in result. onDestroy unregisters the receivers, stops updates and cancels notifications.
 */
package com.gardarex.phonegap.plugin.backgroundservice.sample;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.gardarex.phonegap.plugin.backgroundservice.BackgroundService;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends BackgroundService {

    private final static String TAG = MyService.class.getSimpleName();
    /**
     * Prefix for each point's broadcast action; addProximityAlert appends the point id, so point 7
     * gets this prefix followed by 7 and its own receiver.
     */
    private static final String PROX_ALERT_INTENT = "com.gardarex.phonegap.plugin.backgroundservice.sample.MyService.ProximityIntentReceiver";
    public LocationManager locationManager;
    String tipo_rilevazione;
    private String lista_punti;
    /**
     * Every receiver registered by addProximityAlert, kept so removeDataService can unregister
     * them; null until the first point is added.
     */
    List<ProximityIntentReceiver> listaIntent;
    public MyLocationListener listener;
    private final int REQUEST_CODE_ASK_PERMISSIONS = 678;
    /**
     * Payload rebuilt in place by run; the same object is reused across calls, so keys are
     * overwritten rather than cleared.
     */
    final JSONObject msg = new JSONObject();
    JSONObject result = new JSONObject();
    /**
     * Set when no provider or no location permission was available at setup; setConfig checks it
     * to retry setProximityService.
     */
    Boolean start_failed = false;

    @Override
    public void onCreate() {
        setProximityService();
    }

    /**
     * Picks the best enabled provider for coarse accuracy with cost allowed, then subscribes the
     * listener for updates at most every 4000 ms with no minimum distance. The listener is created
     * before the checks, so it exists even when setup fails, and run then reports its default 0.0
     * coordinates.
     */
    private void setProximityService() {
        locationManager =  (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);

        // Passing true limits the choice to enabled providers; null means none matched.
        String provider = locationManager.getBestProvider(criteria, true);

        listener = new MyLocationListener();
        if (Build.VERSION.SDK_INT >= 23) {
            if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
           && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                Log.d(TAG, "Problemi con i permessi, amico");
                start_failed = true;
                return;
            }
        }
        if (provider == null) {
            start_failed = true;
            return;
        }
        locationManager.requestLocationUpdates(provider, 4000, 0, listener);
        start_failed = false;
        Log.d(TAG, "Creato servizio");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service destroying");

        removeDataService();
        // 123 is the id under which Utils.notificaMessaggio posts; 124 is also cancelled by the
        // proximity receiver.
        eliminaNotifica(123);
        eliminaNotifica(124);
        cleanupService();
    }

    private void removeDataService(){
        if (listaIntent != null) {
            for (ProximityIntentReceiver intent : listaIntent) {
                unregisterReceiver(intent);
            }
            Log.i(TAG, "Proximity unregistered");
        }
        // On API 23 and above removeUpdates runs only while a location permission is held; below
        // 23 permissions are granted at install, so it runs unconditionally.
        if (locationManager != null && listener != null) {
            if (Build.VERSION.SDK_INT >= 23) {
                if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                    locationManager.removeUpdates(listener);
                }
            }
            else
                locationManager.removeUpdates(listener);
        }
    }

    /**
     * Refreshes msg through run, then puts it into the shared result object along with the current
     * tipo_rilevazione, op and percorso_id; under org.json, putting a null value removes that key
     * instead.
     */
    @Override
    protected JSONObject doWork() throws JSONException {
        run();
        result.put("Message", msg);
        result.put("tipo_rilevazione", tipo_rilevazione);
        result.put("op", op);
        result.put("percorso_id", percorso_id);

        return result;
    }
    public void run() {
        try {
            if(listener != null){
                // Both stay 0.0 until the first fix arrives.
                double lat = listener.lat, lon = listener.lon;
                msg.put("lat", lat);
                msg.put("lon", lon);
                msg.put("tipo_rilevazione", tipo_rilevazione);
                msg.put("op", op);
                msg.put("percorso_id", percorso_id);

                JSONArray array_passati;

                // setConfig creates mappaProssimita, so the rilevati list appears once any config
                // has been applied, and is empty if no alert has fired yet.
                if(mappaProssimita != null) {
                    array_passati = new JSONArray();
                    // Each entry becomes {id, date in epoch milliseconds, val}; val is always true
                    // because the receiver only stores true, and mappaOrari has every id here
                    // because the receiver fills both maps together.
                    for (Integer id : mappaProssimita.keySet()) {
                        Date d = mappaOrari.get(id);
                        JSONObject obj_passati = new JSONObject();
                        obj_passati.put("id", id);
                        obj_passati.put("date", d.getTime());
                        obj_passati.put("val", mappaProssimita.get(id));
                        array_passati.put(obj_passati);
                    }
                    msg.put("rilevati", array_passati);
                }

            }
            Log.d(TAG, msg.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    @Override
    protected JSONObject getConfig() {
        // Returns the raw points string last accepted by setConfig; the key is dropped while
        // lista_punti is still null.
        JSONObject result = new JSONObject();

        try {
            result.put("lista_punti", lista_punti);
        } catch (JSONException e) { }

        return result;
    }

    int counter = 0;
    /**
     * Registers one proximity alert with a 10 m radius and no expiry (-1) for the point, plus a
     * receiver filtered on that point's action. Request code 666 is shared, but the differing
     * action keeps each PendingIntent distinct, so one point's alert does not replace another's.
     */
    private void addProximityAlert(double lat, double lon, int punto_id) {

        String proximitys = PROX_ALERT_INTENT + punto_id;
        Log.d(TAG, "punto id addato " + punto_id);

        Intent intent = new Intent(proximitys);
        intent.putExtra("name", proximitys);
        intent.putExtra("id", punto_id);

        PendingIntent proximityIntent = PendingIntent.getBroadcast(this, 666, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 23) {
            if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                // With neither location permission granted, the point is skipped silently and no
                // receiver is registered.
                return;
            }
        }
        locationManager.addProximityAlert(lat, lon, 10, -1, proximityIntent);
        IntentFilter filter = new IntentFilter(proximitys);
        ProximityIntentReceiver receiver = new ProximityIntentReceiver();
        registerReceiver(receiver, filter);

        if (listaIntent == null)
            listaIntent = new LinkedList<>();
        listaIntent.add(receiver);

        Log.d(TAG, "Alert Added " + lat + " " + lon + " " + punto_id);
    }

    private void eliminaNotifica(int i) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) getSystemService(ns);
        nMgr.cancel(i);
    }
    /**
     * Stores the coordinates of each fix and immediately rebuilds msg through run; the provider
     * callbacks only show toasts or log.
     */
    public class MyLocationListener implements LocationListener{
        double lat, lon;
        @Override
        public void onLocationChanged(Location loc) {

            Log.i("*********************", "Location changed");
            lon = loc.getLongitude();
            lat = loc.getLatitude();

            run();
        }

        @Override
        public void onProviderDisabled(String provider) {
            Toast.makeText( getApplicationContext(),"Gps Disabled",Toast.LENGTH_SHORT ).show();
        }


        @Override
        public void onProviderEnabled(String provider) {
            Toast.makeText( getApplicationContext(),"Gps Enabled", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "status changed");
        }
    }
    /* Mappa degli id dei punti con il risultato della validazione */
    Map<Integer,Boolean> mappaProssimita;
    /**
     * Time each point was reached, filled by the receiver in step with mappaProssimita.
     */
    Map<Integer,Date> mappaOrari;


    Integer percorso_id;
    Object op;
    /**
     * Retries location setup first if it failed before, then applies whichever of punti, op,
     * tipo_rilevazione and id are present. Alerts are added only when the punti string differs
     * from the stored one ignoring case, so resending the same list registers nothing. A
     * JSONException stops all remaining processing: lista_punti and the points before the bad
     * entry stay applied, while op, tipo_rilevazione and id are left unchanged.
     */
    @Override
    protected void setConfig(JSONObject config) {
        Log.d("settata config", config.toString());
        if (start_failed)
            setProximityService();

        try {
            if(mappaProssimita == null)
                mappaProssimita = new HashMap<>();
            if (config.has("punti")) {
                if (lista_punti == null || !lista_punti.equalsIgnoreCase(config.getString("punti"))) {
                    lista_punti = config.getString("punti");
                    Log.d("lista_punti", lista_punti);

                    JSONArray punti = new JSONArray(lista_punti);
                    for (int pos = 0; pos < punti.length(); pos++) {
                        // Each entry needs an integer id and numeric lat and lon.
                        JSONObject punto = (JSONObject) punti.get(pos);
                        int id = punto.getInt("id");

                        Log.d(TAG, "Aggiungo punto id " + id);
                        addProximityAlert(punto.getDouble("lat"), punto.getDouble("lon"), id);
                    }
                }
            }

            if(config.has("op"))
                op = config.get("op");
            if(config.has("tipo_rilevazione"))
                tipo_rilevazione = config.getString("tipo_rilevazione");
            if(config.has("id"))
                percorso_id = config.getInt("id");
        } catch (JSONException ignored) {
        }
    }


    @Override
    protected JSONObject initialiseLatestResult() {
        return null;
    }

    public void setDataService(){

    }

    @Override
    protected void onTimerEnabled() {
    }

    @Override
    protected void onTimerDisabled() {
    }

    /**
     * Runs when a point's alert is broadcast: reads the point id from the extras, looks it up in
     * the current lista_punti, and marks it reached with the current time. The entering flag is
     * not read, so entry and exit events are treated alike, and a repeat visit overwrites the
     * earlier time.
     */
    public class ProximityIntentReceiver extends BroadcastReceiver {

        private static final int NOTIFICATION_ID = 1000;
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                Bundle extras = intent.getExtras();
                int id = extras.getInt("id");
                Log.d(TAG, "punto id gettat " + id);
                if(mappaProssimita == null)
                    mappaProssimita = new HashMap<>();
                if(mappaOrari == null)
                    mappaOrari = new HashMap<>();
                // Reparses the stored string on every alert. The point is marked before nome is
                // read, so a missing nome throws only after the marking is done.
                JSONArray punti = new JSONArray(lista_punti);
                for(int pos=0;pos<punti.length();pos++){
                    JSONObject punto = (JSONObject)punti.get(pos);
                    int id_punto = punto.getInt("id");
                    if(id_punto == id){
                        mappaProssimita.put(id, true);
                        mappaOrari.put(id,Calendar.getInstance().getTime());
                        Log.d(TAG, "Proximity " + id + " reached: " + punto.getString("nome"));

                    }
                }
                // Cancels notification 124 after each alert, whether or not the id matched a
                // point.
                eliminaNotifica(124);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
