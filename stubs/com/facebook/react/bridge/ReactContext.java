// Stand-in for React Native's ReactContext. No JavaScript engine runs on the JVM: the native
// modules that the app's packages create are kept here for JavaScript's side to find, and each call
// made on a JavaScript module (such as an emitted device event) is kept for it to read back.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {
  private final List<NativeModule> mNativeModules = new ArrayList<>();
  private final List<Object[]> mJSCalls = new ArrayList<>();

  public ReactContext(Context base) {
    super(base);
  }

  public void registerNativeModules(List<NativeModule> modules) {
    mNativeModules.addAll(modules);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    for (NativeModule module : mNativeModules) {
      if (moduleClass.isInstance(module)) {
        return moduleClass.cast(module);
      }
    }
    return null;
  }

  /** A JavaScript module whose every call is kept, its arguments in order, for getJSCalls. */
  public <T> T getJSModule(Class<T> moduleClass) {
    return moduleClass.cast(Proxy.newProxyInstance(moduleClass.getClassLoader(),
        new Class<?>[] {moduleClass}, (proxy, method, args) -> {
          synchronized (mJSCalls) {
            mJSCalls.add(args);
          }
          return null;
        }));
  }

  public List<Object[]> getJSCalls() {
    synchronized (mJSCalls) {
      return new ArrayList<>(mJSCalls);
    }
  }
}
