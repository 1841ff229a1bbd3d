/*
 * Robolectric tests that start MainActivity through the JsConsole harness and check how its
 * start-up behaves: the permission request and its toasts, the proxy warning dialog and its
 * refresh button, the envChecked flag that lets a resume skip the check, a module call that sends
 * an event out, and a malformed proxy port. The tests share static state: MainActivity.envChecked,
 * ReactContext.EVENTS, PgyUpdateManager.registrations and the JVM-wide http.proxy properties.
 * setUp and tearDown reset the first two flags and the properties between tests.
 */
package com.telvanix.newgeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;

import com.facebook.react.JsConsole;
import com.facebook.react.bridge.ReactContext;
import com.pgyersdk.update.PgyUpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The surefire JVM runs with a PATH that holds no su, so the root check comes back clean here.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own harness, and start()
     * launches the app again.
     */
    private final JsConsole app = new JsConsole();

    @Before
    public void setUp() {
        // The flag is static, so a true value left by an earlier test would make this test's first
        // resume skip the check.
        MainActivity.envChecked = false;
        // Cleared so that the size check in the console-call test counts only the events raised by
        // that test.
        ReactContext.EVENTS.clear();
    }

    @After
    public void tearDown() {
        // System properties last for the whole JVM, so a proxy left set would bring up the warning
        // dialog in later tests that expect a clean check.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void startAsksForDeniedPermissionsAndToastsTheAnswer() {
        // CAMERA is granted beforehand, so the assertions below show that only permissions not yet
        // held are requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.start();
        String[] asked = shadowOf(app.activity()).getLastRequestedPermission().requestedPermissions;
        assertFalse(Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.VIBRATE));

        // answerPermissions grants or denies every requested permission, then passes the results
        // to onRequestPermissionsResult, which shows the toast.
        app.answerPermissions(false);
        assertEquals("允许权限后才能使用该功能", ShadowToast.getTextOfLatestToast());
        app.answerPermissions(true);
        assertEquals("获取权限成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void proxyShowsWarningUntilRefreshFindsItClean() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8080");
        app.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("警告", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("1、正在使用Wifi代理"));

        app.click("刷新");
        assertTrue("still a proxy: the dialog stays", dialog.isShowing());
        // Clearing only the host is enough for the next refresh to pass and close the dialog.
        System.clearProperty("http.proxyHost");
        app.click("刷新");
        assertFalse(dialog.isShowing());
        assertTrue(MainActivity.envChecked);
    }

    @Test
    public void cleanCheckSkipsTheNextResumeOnly() {
        // The counter is static and keeps growing across tests, so it is compared with its value
        // before start, not with zero.
        int registrations = PgyUpdateManager.registrations;
        app.start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(MainActivity.envChecked);
        assertEquals(registrations + 1, PgyUpdateManager.registrations);

        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8080");
        // A resume right after a clean check only clears the flag, even though a proxy is now set.
        JsConsole.controller.pause().resume();
        assertNull("this resume only clears the flag", ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(MainActivity.envChecked);
        JsConsole.controller.pause().resume();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Start plus two resumes gives three registrations, so the resume that skipped the check
        // still registers.
        assertEquals(registrations + 3, PgyUpdateManager.registrations);
    }

    @Test
    public void consoleCallReachesTheModuleAndItsEventComesOut() throws Exception {
        app.start();
        // handle splits at the dot into module and method, and the JSON becomes the ReadableMap
        // argument.
        app.handle("RNLocation.config {\"LOCATION_USE_TYPE\":\"system\"}");
        assertEquals(1, ReactContext.EVENTS.size());
        assertEquals("Location/config", ReactContext.EVENTS.get(0).getString("event"));
        assertEquals("200", ReactContext.EVENTS.get(0).getJSONObject("data").getString("code"));
    }

    @Test
    public void badPortEndsTheCheckWithAnError() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "x");
        try {
            // The port "x" fails to parse, so check throws before it sets envChecked.
            CheckUtils.check();
            throw new AssertionError("expected NumberFormatException");
        } catch (NumberFormatException expected) {
            assertFalse(MainActivity.envChecked);
        }
    }
}
