package com.galletec.deary.importModule.utils;

import android.os.AsyncTask;

import com.facebook.react.bridge.Promise;

import java.io.File;

/**
 * Reads the chat file on a background thread and, on the main thread, resolves the promise with
 * its text or rejects it with the read's error.
 */
public class OpenFileTask extends AsyncTask<Void, Void, Void> {
    private final String path;
    private final Promise promise;
    private String fileContent = "";
    private Exception error;

    public OpenFileTask(String path, Promise promise) {
        this.promise = promise;
        this.path = path;
    }


    @Override
    protected Void doInBackground(Void... voids) {
        try {
            fileContent = Utility.getStringChat(new File(path));
        } catch (Exception e) {
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        if (error != null) promise.reject(error);
        else promise.resolve(fileContent);
    }
}
