/*
 * Bridges a face liveness check to React Native. detectFace registers the context under "Facepp",
 * stores the request payload and opens LivenessActivity for a result. The outcome comes back
 * through the static detectFaceCallback, which builds a reply from it and the stored payload and
 * emits "Facepp/detectFace".
 */
package com.evberia.plugin.facepp;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.megvii.livenesslib.LivenessActivity;

public class RNFaceppModule extends ReactContextBaseJavaModule {

  /**
   * Request code sent with the liveness launch so that its result can be told apart from other
   * activity results.
   */
  public static final int PAGE_INTO_LIVENESS = 100;
  /**
   * Static so that the static callback can read it. A later detectFace overwrites it, so only the
   * latest request's type and key are echoed back.
   */
  private static ReadableMap payloadIn;

  private final ReactApplicationContext reactContext;

  public RNFaceppModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "RNFacepp";
  }

  @ReactMethod
  public void detectFace(ReadableMap payload,
                         Promise promise) {
    // The event is sent later from a static method with no module instance, so the context has to
    // be registered before the activity starts.
    PluginManager.setContext("Facepp", reactContext);
    payloadIn = payload;
    Activity activity = getCurrentActivity();
    Intent intent = new Intent(activity, LivenessActivity.class);
    activity.startActivityForResult(intent, PAGE_INTO_LIVENESS);
  }

  //回调
  public static void detectFaceCallback(String code, String message, String error, WritableMap pictures) {
    WritableMap payloadOut = Arguments.createMap();
    WritableMap dataOut = Arguments.createMap();

    // The outcome is filled first. If payloadIn is null or a put fails, the error is only logged,
    // and whatever was already filled is still sent.
    try {
      payloadOut.putString("code", code);
      payloadOut.putString("message", message);
      payloadOut.putString("error", error);

      // Echoing type and key from the request lets JavaScript match this reply to the call that
      // caused it.
      dataOut.putString("type", payloadIn.getString("type"));
      dataOut.putString("key", payloadIn.getString("key"));
      dataOut.putMap("pictures", pictures);
      payloadOut.putMap("data", dataOut);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The event name's "Facepp" prefix selects the context registered in detectFace.
    PluginManager.sendEvent("Facepp/detectFace", payloadOut);
  }
}
