// Stand-in for React Native's WritableNativeMap, kept in Java: numbers are stored as doubles, as
// JavaScript holds them.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
  private final Map<String, Object> mValues = new LinkedHashMap<>();

  @Override
  public boolean hasKey(String name) {
    return mValues.containsKey(name);
  }

  /**
   * A missing key gives null from getString and NullPointerException from getDouble here; React
   * Native throws NoSuchKeyException.
   */
  @Override
  public String getString(String name) {
    return (String) mValues.get(name);
  }

  @Override
  public int getInt(String name) {
    return (int) getDouble(name);
  }

  @Override
  public double getDouble(String name) {
    return (Double) mValues.get(name);
  }

  @Override
  public ReadableArray getArray(String name) {
    return (ReadableArray) mValues.get(name);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    return new HashMap<>(mValues);
  }

  @Override
  public void putString(String key, String value) {
    mValues.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    mValues.put(key, value);
  }

  @Override
  public void putArray(String key, ReadableArray value) {
    mValues.put(key, value);
  }

  @Override
  public void putMap(String key, ReadableMap value) {
    mValues.put(key, value);
  }
}
