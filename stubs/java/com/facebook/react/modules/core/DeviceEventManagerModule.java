// Stand-in for React Native's event module: JavaScript's side of emit is the console (see ReactContext).
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
