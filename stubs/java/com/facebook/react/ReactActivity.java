// Stand-in for React Native's host activity: on create it takes the ReactNativeHost from the Application and
// creates every package's modules with a ReactApplicationContext whose current activity is this one. There is
// no JavaScript to render; the console in stubs/console plays the JavaScript side.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends Activity {
    private ReactApplicationContext reactContext;

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
        reactContext = new ReactApplicationContext(getApplication());
        reactContext.onHostResume(this);
        for (ReactPackage reactPackage : host.getPackageList()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                reactContext.addNativeModule(module);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reactContext.onHostResume(this);
    }

    public ReactApplicationContext getReactContext() {
        return reactContext;
    }
}
