/*
 * Drives face detection end to end under Robolectric. MainActivity is built and the RNFacepp
 * module's detectFace is called. The liveness activity it starts for a result is launched with
 * pictures preloaded into LivenessActivity.PICTURES, and its result is handed back to
 * MainActivity. The newest entry in ReactContext.EVENTS must be Facepp/detectFace. Its payload
 * carries code 200 with the type, the key and base64 data URLs when there are pictures, or code
 * 400 with an error and the key when there are none.
 */
package com.evberia.plugin.facepp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.megvii.livenesslib.LivenessActivity;
import com.telvanix.newgeassistant.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RNFaceppModuleTest {

    /** detectFace from the app's module, then the liveness check it opens, its result handed back as Android does. */
    private JSONObject detectFace(String key, Map<String, byte[]> pictures) throws Exception {
        // setup() takes MainActivity through create, start and resume before its React context is
        // asked for the module.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, Object> request = new HashMap<>();
        request.put("type", "idcard");
        request.put("key", key);
        ((RNFaceppModule) activity.getReactContext().getNativeModule("RNFacepp")).detectFace(Arguments.makeNativeMap(request), null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LivenessActivity.class.getName(), started.intent.getComponent().getClassName());
        // PICTURES is static, so it is cleared before this test's pictures go in; otherwise an
        // earlier test's pictures would reach this payload.
        LivenessActivity.PICTURES.clear();
        LivenessActivity.PICTURES.putAll(pictures);
        LivenessActivity liveness = Robolectric.buildActivity(LivenessActivity.class, started.intent).setup().get();
        // The liveness activity's result code and intent go to MainActivity under the original
        // request code, as Android would deliver them on return.
        shadowOf(activity).callOnActivityResult(started.requestCode, shadowOf(liveness).getResultCode(), shadowOf(liveness).getResultIntent());
        JSONObject event = ReactContext.EVENTS.get(ReactContext.EVENTS.size() - 1);
        assertEquals("Facepp/detectFace", event.getString("event"));
        return event.getJSONObject("data");
    }

    @Test
    public void detectFaceSendsTypeKeyAndPictures() throws Exception {
        Map<String, byte[]> pictures = new HashMap<>();
        pictures.put("a.jpg", new byte[]{1, 2, 3});
        pictures.put("b.png", new byte[]{4, 5});
        JSONObject payload = detectFace("k1", pictures);
        assertEquals("200", payload.getString("code"));
        JSONObject data = payload.getJSONObject("data");
        assertEquals("idcard", data.getString("type"));
        assertEquals("k1", data.getString("key"));
        // The bytes 1, 2, 3 encode in base64 as AQID and the bytes 4, 5 as BAU=; both carry the
        // jpg prefix, even the .png entry.
        assertEquals("data:image/jpg;base64,AQID", data.getJSONObject("pictures").getString("a.jpg"));
        assertEquals("data:image/jpg;base64,BAU=", data.getJSONObject("pictures").getString("b.png"));
    }

    @Test
    public void cancelledCheckSends400() throws Exception {
        JSONObject payload = detectFace("k2", new HashMap<>());
        assertEquals("400", payload.getString("code"));
        assertTrue(payload.getString("error").length() > 0);
        assertEquals("k2", payload.getJSONObject("data").getString("key"));
    }
}
