// Stand-in for React Native's ReadableMap: a map as JavaScript sends it (numbers are doubles).
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  boolean hasKey(String name);

  String getString(String name);

  int getInt(String name);

  double getDouble(String name);

  ReadableArray getArray(String name);

  HashMap<String, Object> toHashMap();
}
