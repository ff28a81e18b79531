// Stand-in for React Native's WritableArray: an array handed to JavaScript.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushString(String value);

  void pushInt(int value);

  void pushDouble(double value);

  void pushArray(ReadableArray array);

  void pushMap(ReadableMap map);
}
