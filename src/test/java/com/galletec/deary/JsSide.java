/*
 * Runs each test against the app as Robolectric starts it: MainActivity is set up, the React
 * context is taken from the application's host, and ImportModule is fetched from that context.
 * zip() builds test exports in the cache folder. call() hands a module method a Result as its
 * promise, then awaits it by idling the main looper. Result counts settles, so await fails any
 * call that settles zero times or more than once.
 */
package com.galletec.deary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.galletec.deary.importModule.ImportModule;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** JavaScript's side: the app as Android starts it, ImportModule as React Native hands it over. */
@RunWith(RobolectricTestRunner.class)
public abstract class JsSide {
    protected ReactContext reactContext;
    protected ImportModule module;
    protected File dir;

    @Before
    public void startApp() {
        // The context and module come from the running host, so each test sees the module through
        // the packages MainApplication registers.
        Robolectric.buildActivity(MainActivity.class).setup();
        reactContext = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
        module = reactContext.getNativeModule(ImportModule.class);
        dir = reactContext.getCacheDir();
    }

    /** A zip in the cache folder: entry names, each followed by its text. */
    protected File zip(String name, String... entries) throws Exception {
        File file = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in name and text pairs; an odd count leaves the last name without text
            // and throws at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** Calls a module method as JavaScript does and awaits its promise. */
    protected static Result call(Consumer<Promise> method) throws InterruptedException {
        Result result = new Result();
        method.accept(result);
        return result.await();
    }

    /** A promise as JavaScript awaits it; await() runs the main looper until it is settled. */
    protected static class Result implements Promise {
        /**
         * Counts resolve and reject calls alike; await expects exactly one.
         */
        int settles;
        Object value;
        String code;
        Object error;

        /**
         * synchronized so that settles from different threads are each counted.
         */
        public synchronized void resolve(Object value) {
            settles++;
            this.value = value;
        }

        public void reject(String code, String message) {
            fail(code, message);
        }

        public void reject(String code, Throwable throwable) {
            fail(code, throwable);
        }

        public void reject(Throwable throwable) {
            fail(null, throwable);
        }

        private synchronized void fail(String code, Object error) {
            settles++;
            this.code = code;
            this.error = error;
        }

        public Result await() throws InterruptedException {
            // Up to 1000 rounds of idling the main looper and sleeping 10 ms, about 10 s, stopping
            // at the first settle.
            for (int i = 0; i < 1000 && settles == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // The extra 50 ms gives a second settle time to arrive, so the count check catches it.
            Thread.sleep(50);
            assertEquals("settled once", 1, settles);
            return this;
        }

        public boolean rejected() {
            // True when the one settle left no value, as a reject does.
            return settles == 1 && value == null;
        }
    }
}
