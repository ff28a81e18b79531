// Stand-in for React Native's ReactContextBaseJavaModule: a native module made with its React context.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
  }

  /** The constants handed to JavaScript with the module; none unless a module gives some. */
  public Map<String, Object> getConstants() {
    return null;
  }
}
