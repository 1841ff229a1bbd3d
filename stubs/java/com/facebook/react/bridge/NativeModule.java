// Stand-in for React Native's bridge: a module JavaScript calls by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
