/*
 * Hosts the React Native app and forwards notification clicks to JavaScript as a
 * "notificationClickHandle" event carrying the "mainOnPress" and "buttonOnPress" extras of the
 * current intent. onCreate and onNewIntent first normalise the incoming intent: they set the VIEW
 * action, grant URI read permission, and copy the first clip item into the intent data. onStart
 * and onNewIntent then call ForegroundEmitter, which reads the extras, strips them from the intent
 * and emits them, waiting for the React context if it is not built yet. The isOnNewIntent flag
 * stops an onStart from emitting again after onNewIntent has already done so.
 */
package com.galletec.deary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentsClient;
import com.galletec.deary.paymentModule.PaymentsUtil;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {
    /**
     * Set by onNewIntent after it has emitted and cleared by onStop, so onStart emits only while
     * this is false.
     */
    public boolean isOnNewIntent = false;

    /**
     * Reassigned on every onCreate, so a recreated activity replaces the client created by the
     * previous instance.
     */
    public static PaymentsClient paymentsClient; // make variable public to access from outside

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen.show(this); // SplashScreen
        paymentsClient = PaymentsUtil.createPaymentsClient(this);

        Intent receivedIntent = getIntent();
        receivedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        receivedIntent.setAction(Intent.ACTION_VIEW);

        Log.d("MainActivity", " OnCreate");

        // When the intent carries only clip data (no data URI), the first clip item's URI is
        // copied into the data, so readers of getData see the content either way.
        if (receivedIntent.getClipData() != null && receivedIntent.getData() == null) {
            receivedIntent.setData(receivedIntent.getClipData().getItemAt(0).getUri());
        }
        // Passes null instead of savedInstanceState, so the superclass never restores saved state
        // when the activity is recreated.
        super.onCreate(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The extra is set on every start, so any code that later reads this intent sees it as
        // true.
        getIntent().putExtra("branch_force_new_session", true);
        if(!isOnNewIntent) ForegroundEmitter();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The start that follows onNewIntent is skipped once; later starts emit again.
        isOnNewIntent = false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d("MainActivity", " onNewIntent");
        Log.d("MainActivity", String.valueOf(intent));
        if (intent.getClipData() != null && intent.getData() == null) {
            intent.setData(intent.getClipData().getItemAt(0).getUri());
        }
        // Gives the new intent the same action and read grant that onCreate gives the launch
        // intent.
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, so ForegroundEmitter reads the new click
        // extras and not the old ones.
        this.setIntent(intent);

        isOnNewIntent = true;
        ForegroundEmitter();
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected ReactRootView createRootView() {
                return new RNGestureHandlerEnabledRootView(MainActivity.this);
            }
        };
    }

    @Override
    protected String getMainComponentName() {
        // Must match the component name registered on the JavaScript side, or the root view has
        // nothing to render.
        return "TextVibes";
    }

    /**
     * With neither extra present the event still fires with an empty map. Example:
     * {mainOnPress:"x"} emits {main:"x"}, and the next start emits {} because the extras were
     * removed.
     */
    public void ForegroundEmitter() {
        Intent intent = getIntent();
        String NotificationMain = intent.getStringExtra("mainOnPress");
        String NotificationButton = intent.getStringExtra("buttonOnPress");
        // A click is sent once: later returns to the foreground send no extras.
        intent.removeExtra("mainOnPress");
        intent.removeExtra("buttonOnPress");


        WritableMap params = Arguments.createMap();
        if (NotificationMain != null)
            params.putString("main", NotificationMain);
        if (NotificationButton != null)
            params.putString("button", NotificationButton);

        try {
            ReactInstanceManager reactInstanceManager = getReactInstanceManager();
            if (reactInstanceManager.getCurrentReactContext() == null) {
                // On a cold start the React context is made after onStart: emit once it is ready.
                reactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
                    @Override
                    public void onReactContextInitialized(ReactContext context) {
                        // The listener removes itself, so it emits only for the first context
                        // initialisation and is not kept afterwards.
                        reactInstanceManager.removeReactInstanceEventListener(this);
                        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("notificationClickHandle", params);
                    }
                });
                // Returning here stops a second emit against a context that does not exist yet.
                return;
            }
            getReactInstanceManager().getCurrentReactContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("notificationClickHandle", params);
        } catch (Exception ex) {
            // Any failure in emitting is only logged; the activity carries on and the click is
            // lost.
            Log.e("SuperLog", "Caught Exception: " + ex.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Only request code 991 is inspected. Every result still goes to super first, so other
      // result handlers keep working.
      switch (requestCode) {
        case 991: { // Google Pay request
          switch (resultCode) {
            case Activity.RESULT_OK:
              // Reads the Google Pay result from the returned intent.
              PaymentData paymentData = PaymentData.getFromIntent(data);
              break;
            case Activity.RESULT_CANCELED:
              // cancelled
              break;
            case AutoResolveHelper.RESULT_ERROR:
              // On an error result, the status is read from the intent.
              Status status = AutoResolveHelper.getStatusFromIntent(data);
              break;
          }
          break;
        }
      }}
}
