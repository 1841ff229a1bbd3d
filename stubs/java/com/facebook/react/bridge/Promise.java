// Stand-in for React Native's bridge: the modules answer through events, so no member of it is called.
package com.facebook.react.bridge;

public interface Promise {
}
