/*
 * Robolectric tests of how MainActivity reacts to a share intent, to notification-click extras and
 * to Google Pay results. The stub instance manager builds the React context once per application,
 * in a task posted to the main thread, so the tests read it only after setup(). Events sent to
 * JavaScript are read back from the context's recorded JS calls, newest last.
 */
package com.galletec.deary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.galletec.deary.importModule.ImportModule;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

public class MainActivityTest extends JsSide {

    /** Each test starts MainActivity itself, so that its first start is a cold one. */
    @Override
    public void startApp() {
    }

    /**
     * Gives null until the posted context task has run.
     */
    private static ReactContext currentReactContext() {
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }

    @Test
    public void launchFromShareIntentStartsTheReactApp() {
        // The zip is passed only as ClipData; the test expects MainActivity to turn this into an
        // ACTION_VIEW intent with the uri as its data and read permission granted.
        Uri shared = Uri.parse("file:///sdcard/Download/chat.zip");
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/zip");
        share.setClipData(ClipData.newRawUri("", shared));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();

        Intent intent = activity.getIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(shared, intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The splash stub shows a plain Dialog, which must still be showing after setup.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The stub delegate makes the root view the content view, so it is the first child of
        // android.R.id.content.
        RNGestureHandlerEnabledRootView root = (RNGestureHandlerEnabledRootView)
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("TextVibes", root.getJSModuleName());
        ImportModule module = currentReactContext().getNativeModule(ImportModule.class);
        assertEquals("ImportModule", module.getName());
        assertEquals(Map.of("txt", "txt", "zip", "zip"), module.getConstants());
        System.out.println("Started " + root.getJSModuleName() + " in " + root.getClass().getSimpleName()
                + " for " + intent + "; native module " + module.getName() + " " + module.getConstants());
    }

    /**
     * The stub context records each emit as its argument array, so call[0] is the event name and
     * call[1] is the payload.
     */
    private ReadableMap lastEvent() {
        List<Object[]> calls = currentReactContext().getJSCalls();
        Object[] call = calls.get(calls.size() - 1);
        assertEquals("notificationClickHandle", call[0]);
        return (ReadableMap) call[1];
    }

    @Test
    public void notificationClickEmitsItsExtras() {
        Intent click = new Intent().putExtra("mainOnPress", "open").putExtra("buttonOnPress", "reply");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, click).setup();
        assertEquals("open", lastEvent().getString("main"));
        assertEquals("reply", lastEvent().getString("button"));
        // The restart must emit a new event with an empty payload, so the click's extras are not
        // sent again.
        controller.pause().stop().restart().resume();
        assertTrue(lastEvent().toHashMap().isEmpty());

        // Only mainOnPress is set, so the payload must lack the button key.
        controller.newIntent(new Intent().putExtra("mainOnPress", "later"));
        assertEquals("later", lastEvent().getString("main"));
        assertTrue(!lastEvent().hasKey("button"));

        // A second activity with no extras reuses the same context and must emit an empty payload.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(lastEvent().toHashMap().isEmpty());
    }

    @Test
    public void googlePayResultIsRead() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No assertions: each result, even a cancel with null data, must be handled without
        // throwing.
        activity.onActivityResult(991, Activity.RESULT_OK, new Intent());
        activity.onActivityResult(991, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(991, AutoResolveHelper.RESULT_ERROR, new Intent()
                .putExtra(AutoResolveHelper.EXTRA_STATUS, new Status(CommonStatusCodes.INTERNAL_ERROR)));
    }
}
