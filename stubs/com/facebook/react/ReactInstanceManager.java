// Stand-in for React Native's ReactInstanceManager. No JavaScript engine runs on the JVM: attaching
// the first root view makes the React context, with the native modules of every package, in a task
// posted to the main thread, so that, as in React Native, it is ready only after the activity has
// started; then the listeners are told.
package com.facebook.react;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  private final Context mApplicationContext;
  private final List<ReactPackage> mPackages;
  private final List<ReactInstanceEventListener> mListeners = new ArrayList<>();
  private boolean mHasStartedCreatingInitialContext;
  private ReactContext mCurrentReactContext;

  public interface ReactInstanceEventListener {
    void onReactContextInitialized(ReactContext context);
  }

  public ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
    mApplicationContext = applicationContext;
    mPackages = packages;
  }

  public void attachRootView(ReactRootView rootView) {
    if (!mHasStartedCreatingInitialContext) {
      mHasStartedCreatingInitialContext = true;
      new Handler(Looper.getMainLooper()).post(() -> {
        ReactApplicationContext context = new ReactApplicationContext(mApplicationContext);
        for (ReactPackage reactPackage : mPackages) {
          context.registerNativeModules(reactPackage.createNativeModules(context));
        }
        mCurrentReactContext = context;
        for (ReactInstanceEventListener listener : new ArrayList<>(mListeners)) {
          listener.onReactContextInitialized(context);
        }
      });
    }
  }

  public ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
    mListeners.add(listener);
  }

  public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
    mListeners.remove(listener);
  }
}
