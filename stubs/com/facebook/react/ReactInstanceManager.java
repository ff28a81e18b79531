// Stand-in for React Native's ReactInstanceManager. No JavaScript engine runs on the JVM: attaching
// the first root view makes the React context at once, with the native modules of every package.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
  private final Context mApplicationContext;
  private final List<ReactPackage> mPackages;
  private ReactContext mCurrentReactContext;

  public ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
    mApplicationContext = applicationContext;
    mPackages = packages;
  }

  public void attachRootView(ReactRootView rootView) {
    if (mCurrentReactContext == null) {
      ReactApplicationContext context = new ReactApplicationContext(mApplicationContext);
      for (ReactPackage reactPackage : mPackages) {
        context.registerNativeModules(reactPackage.createNativeModules(context));
      }
      mCurrentReactContext = context;
    }
  }

  public ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }
}
