/*
 * Checks that MyService makes exactly one GPS location request across three setConfig calls. The
 * first call comes while every provider is off; the other two come after GPS is enabled.
 */
package com.gardarex.phonegap.plugin.backgroundservice.sample;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    @Test
    public void locationStartsOnceWhenAllowedAndEnabled() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        MyService service = Robolectric.buildService(MyService.class).create().get();

        // Granted after create() but before any setConfig, so only the later calls see the
        // permission.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        // First call with every provider disabled.
        service.setConfig(new JSONObject());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service.setConfig(new JSONObject());
        service.setConfig(new JSONObject());
        // A count of 1 means the call with providers off added no request, and the two later calls
        // together added only one.
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }
}
