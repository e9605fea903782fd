// Stand-in for React Native's Callback: the arguments go back to JavaScript.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
