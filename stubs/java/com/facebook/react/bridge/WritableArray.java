// Stand-in for React Native's bridge: an array handed out to JavaScript.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface WritableArray {
    void pushMap(ReadableMap map);

    ArrayList<Object> toArrayList();
}
