// Stand-in for React Native's ReadableMap: options from JavaScript, which the modules do not read.
package com.facebook.react.bridge;

public interface ReadableMap {
}
