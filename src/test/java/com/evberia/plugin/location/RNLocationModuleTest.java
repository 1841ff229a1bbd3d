/*
 * Checks the location module through JsConsole, which hands it text commands and GPS positions.
 * Every answer is read back from the events collected in ReactContext.EVENTS. With the default
 * AMap provider, and with the system provider chosen through config, a start must deliver
 * positions, getLastLocation must repeat the latest one, and stop must end delivery. Further cases
 * check that switching to the system provider lets no AMap position through, and that a config
 * naming amap, or naming no type, sends no event.
 */
package com.evberia.plugin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.facebook.react.JsConsole;
import com.facebook.react.bridge.ReactContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNLocationModuleTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own console.
     */
    private final JsConsole app = new JsConsole();

    @Before
    public void setUp() {
        // EVENTS is static and shared, so it is emptied before each test; otherwise the event
        // counts and the empty check would include earlier tests' events.
        ReactContext.EVENTS.clear();
        app.start();
    }

    /**
     * Walks from the newest event back, so a repeated event yields its latest data; when none
     * matches, the test fails and shows the whole list.
     */
    private JSONObject last(String event) throws Exception {
        for (int i = ReactContext.EVENTS.size() - 1; i >= 0; i--) {
            if (ReactContext.EVENTS.get(i).getString("event").equals(event)) {
                return ReactContext.EVENTS.get(i).getJSONObject("data");
            }
        }
        throw new AssertionError("no " + event + " in " + ReactContext.EVENTS);
    }

    private void assertFix(JSONObject payload, double latitude, double longitude) throws Exception {
        assertEquals("200", payload.getString("code"));
        // Coordinates are compared within 1e-6 rather than exactly.
        assertEquals(latitude, payload.getJSONObject("data").getDouble("Latitude"), 1e-6);
        assertEquals(longitude, payload.getJSONObject("data").getDouble("Longitude"), 1e-6);
    }

    @Test
    public void amapDeliversGpsFixes() throws Exception {
        app.handle("RNLocation.startLocation {}");
        app.settle();
        app.settle();
        app.gps(48.8584, 2.2945);
        app.settle();
        assertFix(last("Location/startLocation"), 48.8584, 2.2945);

        app.handle("RNLocation.getLastLocation {}");
        app.settle();
        assertFix(last("Location/getLastLocation"), 48.8584, 2.2945);

        app.handle("RNLocation.stopLocation {}");
        // The count is taken after stop, so any event from the next position would show up as a
        // larger size.
        int events = ReactContext.EVENTS.size();
        app.gps(48.8585, 2.2946);
        app.settle();
        assertEquals("no fix after stop", events, ReactContext.EVENTS.size());
    }

    @Test
    public void systemProviderReportsFixesAndErrors() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With both the GPS and the network providers disabled, a start under the system provider
        // must fail with the no-provider error.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        app.handle("RNLocation.config {\"LOCATION_USE_TYPE\":\"system\"}");
        app.handle("RNLocation.startLocation {}");
        assertEquals("未找到可用的定位器", last("Location/startLocation").getString("error"));

        // Only GPS is enabled here, and getLastLocation still fails because no position has been
        // fed in yet; the start that follows then delivers one.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.handle("RNLocation.getLastLocation {}");
        assertEquals("定位失败", last("Location/getLastLocation").getString("message"));
        app.handle("RNLocation.startLocation {}");
        app.gps(39.9087, 116.3975);
        app.settle();
        assertFix(last("Location/startLocation"), 39.9087, 116.3975);
        app.handle("RNLocation.getLastLocation {}");
        assertFix(last("Location/getLastLocation"), 39.9087, 116.3975);

        app.handle("RNLocation.stopLocation {}");
        assertEquals("200", last("Location/stopLocation").getString("code"));
        int events = ReactContext.EVENTS.size();
        app.gps(39.9, 116.4);
        app.settle();
        assertEquals("no fix after stop", events, ReactContext.EVENTS.size());
    }

    @Test
    public void switchingToTheSystemProviderStopsAmap() throws Exception {
        app.handle("RNLocation.startLocation {}");
        app.settle();
        app.settle();
        app.handle("RNLocation.config {\"LOCATION_USE_TYPE\":\"system\"}");
        app.handle("RNLocation.startLocation {}");
        app.gps(48.8584, 2.2945);
        app.settle();
        assertFix(last("Location/startLocation"), 48.8584, 2.2945);
        // Every event is checked, including those sent before the switch; an inner data object
        // with a Provider key counts as an AMap position.
        for (JSONObject sent : ReactContext.EVENTS) {
            assertFalse("AMap's fix " + sent, sent.getJSONObject("data").optJSONObject("data") != null
                    && sent.getJSONObject("data").getJSONObject("data").has("Provider"));
        }
    }

    @Test
    public void otherProviderTypesKeepAmapSilently() throws Exception {
        app.handle("RNLocation.config {\"LOCATION_USE_TYPE\":\"amap\"}");
        // Neither a config naming amap nor an empty config may send any event.
        app.handle("RNLocation.config {}");
        assertTrue(ReactContext.EVENTS.isEmpty());
    }
}
