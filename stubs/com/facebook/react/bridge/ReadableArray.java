// Stand-in for React Native's ReadableArray: an array as JavaScript sends it (numbers are doubles).
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
  int size();

  String getString(int index);

  ReadableArray getArray(int index);

  ReadableMap getMap(int index);

  ArrayList<Object> toArrayList();
}
