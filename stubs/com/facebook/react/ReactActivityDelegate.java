// Stand-in for React Native's ReactActivityDelegate: starts the activity's React app in its root
// view.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(mActivity);
  }

  protected void loadApp() {
    ReactRootView rootView = createRootView();
    // Starts without launch options, which React Native's delegate passes from getLaunchOptions.
    rootView.startReactApplication(getReactInstanceManager(), mMainComponentName);
    mActivity.setContentView(rootView);
  }

  public ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost().getReactInstanceManager();
  }
}
