// Stand-in for React Native's DeviceEventManagerModule: the JavaScript module that device events
// are emitted through.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
