// Stand-in for React Native's host (its bridge is native code and JavaScript and cannot run on a JVM).
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
