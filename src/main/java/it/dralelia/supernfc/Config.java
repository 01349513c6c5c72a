/*
 * Holds a process-wide JSON configuration loaded from a private app file, reached through a
 * singleton that initInstance must create before getInstance returns anything but null. Loading
 * reads the file byte by byte, and a missing or unreadable file falls back to a default object
 * with a url key. retreiveGecosURL instead queries a content provider and returns the third column
 * of its first row.
 */
package it.dralelia.supernfc;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class Config  {

    static Config instance = null;
    JSONObject config;
    private String CFGFILENAME = "sixstag_cfg_file";
    Activity act;

    private Config(Activity act) {
        this.act = act;
        load_it();

    }

    public static void initInstance(Activity act) {
        Config.instance = new Config(act);
    }
    public static Config getInstance() {
        return Config.instance;
    }

    /**
     * Each byte is cast straight to a char, so only single-byte content survives intact; a parse
     * failure leaves config null.
     */
    private void load_it() {
        String val = "";
        try {

            BufferedInputStream bis = new BufferedInputStream(act.openFileInput(CFGFILENAME));

            Log.d(Config.class.getName(), " Config file available: " + bis.available());
            int chr;

            while ((chr = bis.read()) != -1) {

                val += (char) chr;
            }
            bis.close();
            Log.d("NFCP", "val: " + val);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            val = "{url:\"\"}";
        } catch (IOException e) {
            e.printStackTrace();
            val = "{url:\"\"}";
        }

        try {
            config = new JSONObject(val);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the whole file with the serialised config, encoded in the platform default charset.
     */
    private void save_it() {

        try {
            FileOutputStream fos = act.openFileOutput(CFGFILENAME, Context.MODE_PRIVATE);
            fos.write(config.toString().getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    public String retreiveGecosURL(Context ctx) throws IOException {
        String content_provider_uri = "content://updater.sixs.it.sixsmarket.Provider.SixsContentProvider/config";
        Uri gecos = Uri.parse(content_provider_uri);
        // try-with-resources closes the cursor; a null cursor or an empty result yields null.
        try (Cursor cursor = ctx.getContentResolver().query(gecos, null, null, null, null)) {
            if(cursor != null && cursor.moveToFirst()){
                return cursor.getString(2);
            } else {
                return null;
            }
        }
    }

}
