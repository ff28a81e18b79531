// Stand-in for React Native's Promise: what a @ReactMethod settles for JavaScript.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, Throwable throwable);

  void reject(Throwable throwable);
}
