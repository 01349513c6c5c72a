/*
 * Checks that starting MainActivity loads the bundled index.html into the web view with id 100 and
 * sets up Config.
 */
package it.dralelia.supernfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePageAndConfig() {
        // Clearing the field first means the assertNotNull below proves this start created Config.
        Config.instance = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebView webView = activity.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", Shadows.shadowOf(webView).getLastLoadedUrl());
        assertNotNull(Config.getInstance());
    }
}
