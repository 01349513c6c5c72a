/*
 * Starts the Cordova web app, first creating the Config singleton that HttpCalls reads when it is
 * constructed.
 */
package it.dralelia.supernfc;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Config.initInstance(this);

        loadUrl(launchUrl);
    }
}
