// Stand-in for React Native's JavaScript side (the host's bridge cannot run on a JVM): starts the app under
// Robolectric as Android starts it (the manifest's Application, MainActivity through create/start/resume) and
// reads lines from standard input:
//   <Module>.<method> <json>   calls that module's @ReactMethod as the bridge does
//   click <button text>        clicks a button of the dialog on screen
//   allow | deny               answers the permission request on screen
//   gps <latitude> <longitude> turns the GPS provider on and feeds that fix
//   face <image file>...       the pictures the next liveness check takes (none: the check is cancelled)
//   reader <name> <address>    a card reader comes into Bluetooth range (bench.Bench), announced to a discovery
//   card <json> | card none    puts the ID card on the reader (or takes it off)
//   sim <json>                 puts the SIM on the reader: {"iccid":...,"blank":true}
// On start it also starts the SYD decode server and photo service stand-ins on loopback (bench.SydServices).
// After each line it runs the main looper until background work settles and prints every event, toast and
// dialog that appears, each as one line of JSON. An activity the app starts for a result is started, and its
// result handed back, as Android does. End of input ends the program.
package com.facebook.react;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.megvii.livenesslib.LivenessActivity;
import com.telvanix.newgeassistant.MainActivity;

import bench.Bench;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsConsole {
    /** How long nothing new must appear before a line counts as settled. */
    private static final long QUIET_MS = Long.getLong("console.quietMs", 1500);

    public static ActivityController<MainActivity> controller;
    private int toastsSeen;
    private AlertDialog dialogSeen;
    private boolean dialogShowing;
    private ShadowActivity.PermissionsRequest permissionSeen;
    private int eventsSeen;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(JsConsole.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                handle(line);
            } catch (Exception e) {
                print(new JSONObject().put("console", "error").put("line", line).put("error", String.valueOf(e)));
            }
            settle();
        }
    }

    /** Starts the app and settles, as the start of a session does. */
    public void start() {
        try {
            bench.SydServices.start(RuntimeEnvironment.getApplication());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    public MainActivity activity() {
        return controller.get();
    }

    public void handle(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "click":
                click(rest);
                return;
            case "allow":
            case "deny":
                answerPermissions(words[0].equals("allow"));
                return;
            case "gps":
                String[] fix = rest.split("\\s+");
                gps(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]));
                return;
            case "face":
                LivenessActivity.PICTURES.clear();
                for (String file : rest.isEmpty() ? new String[0] : rest.split("\\s+")) {
                    LivenessActivity.PICTURES.put(new File(file).getName(), Files.readAllBytes(new File(file).toPath()));
                }
                return;
            case "reader":
                int last = rest.lastIndexOf(' ');
                reader(rest.substring(0, last).trim(), rest.substring(last + 1));
                return;
            case "card":
                Bench.card = rest.equals("none") ? null : new JSONObject(rest);
                return;
            case "sim":
                Bench.sim = new JSONObject(rest);
                return;
            default:
                int dot = words[0].indexOf('.');
                if (dot < 0) {
                    throw new IllegalArgumentException("unknown line");
                }
                call(words[0].substring(0, dot), words[0].substring(dot + 1), rest.isEmpty() ? "{}" : rest);
        }
    }

    /** Calls module.method as the bridge does: a ReadableMap from the JSON, and a Promise. */
    public void call(String moduleName, String methodName, String json) throws Exception {
        NativeModule module = activity().getReactContext().getNativeModule(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("no module " + moduleName);
        }
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == ReadableMap.class) {
                        args[i] = Arguments.makeNativeMap(toJava(new JSONObject(json)));
                    } else if (types[i] == Promise.class) {
                        args[i] = new Promise() {
                        };
                    }
                }
                method.invoke(module, args);
                return;
            }
        }
        throw new IllegalArgumentException("no @ReactMethod " + moduleName + "." + methodName);
    }

    public void click(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new IllegalStateException("no dialog on screen");
        }
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && text.contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + text);
    }

    /** Grants (or denies) every permission of the request on screen, then hands the result to the activity. */
    public void answerPermissions(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalStateException("no permission request on screen");
        }
        Application app = RuntimeEnvironment.getApplication();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (allow) {
                shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            } else {
                shadowOf(app).denyPermissions(request.requestedPermissions[i]);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    public void gps(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        if (!manager.isLocationEnabled()) {
            shadowOf(manager).setLocationEnabled(true);
        }
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * A reader comes into Bluetooth range. While a discovery runs, Android announces it: an ACTION_FOUND
     * broadcast with the device, whose name is set through Robolectric's shadow.
     */
    public static void reader(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Bench.READERS.put(address, name);
        if (adapter.isDiscovering()) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, name));
        }
    }

    /** Runs the main looper, keeping its clock with real time, until nothing new appears for QUIET_MS. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < QUIET_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (report() | answerStartedActivity()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** Starts the activity the app started for a result and hands its result back to it; true if there was one. */
    private boolean answerStartedActivity() {
        ShadowActivity.IntentForResult started = shadowOf(activity()).getNextStartedActivityForResult();
        if (started == null) {
            return false;
        }
        // The liveness check is the only activity the app starts for a result.
        Activity answering = Robolectric.buildActivity(LivenessActivity.class, started.intent).setup().get();
        shadowOf(activity()).callOnActivityResult(started.requestCode, shadowOf(answering).getResultCode(), shadowOf(answering).getResultIntent());
        return true;
    }

    /** Prints the toasts, dialogs and permission requests that appeared since the last call; true if any. */
    private boolean report() {
        boolean any = false;
        synchronized (ReactContext.EVENTS) {
            if (ReactContext.EVENTS.size() > eventsSeen) {
                eventsSeen = ReactContext.EVENTS.size();
                any = true;
            }
        }
        try {
            if (ShadowToast.shownToastCount() > toastsSeen) {
                toastsSeen = ShadowToast.shownToastCount();
                print(new JSONObject().put("toast", ShadowToast.getTextOfLatestToast()));
                any = true;
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && (dialog != dialogSeen || dialog.isShowing() != dialogShowing)) {
                dialogSeen = dialog;
                dialogShowing = dialog.isShowing();
                JSONObject shown = new JSONObject();
                shown.put("title", String.valueOf(shadowOf(dialog).getTitle()));
                shown.put("message", String.valueOf(shadowOf(dialog).getMessage()));
                JSONArray buttons = new JSONArray();
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                    Button button = dialog.getButton(which);
                    if (button != null && button.getText() != null && button.getText().length() > 0) {
                        buttons.put(button.getText().toString());
                    }
                }
                shown.put("buttons", buttons);
                print(new JSONObject().put(dialogShowing ? "dialog" : "dialog closed", shown));
                any = true;
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
            if (request != null && request != permissionSeen) {
                permissionSeen = request;
                print(new JSONObject().put("permissions", new JSONArray(request.requestedPermissions)));
                any = true;
            }
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
        return any;
    }

    private static void print(JSONObject line) {
        System.out.println(line.toString().replace("\\/", "/"));
    }

    private static Map<String, Object> toJava(JSONObject json) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                value = toJava((JSONObject) value);
            } else if (value instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    list.add(((JSONArray) value).get(i));
                }
                value = list;
            } else if (value == JSONObject.NULL) {
                value = null;
            }
            map.put(key, value);
        }
        return map;
    }
}
