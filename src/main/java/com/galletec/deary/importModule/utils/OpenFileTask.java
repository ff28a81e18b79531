package com.galletec.deary.importModule.utils;

import android.os.AsyncTask;

import com.facebook.react.bridge.Promise;

import java.io.File;

/**
 * Reads the chat file on a background thread and resolves the promise with its text on the main
 * thread.
 */
public class OpenFileTask extends AsyncTask<Void, Void, Void> {
    private final String path;
    private final Promise promise;
    private String fileContent = "";

    public OpenFileTask(String path, Promise promise) {
        this.promise = promise;
        this.path = path;
    }


    @Override
    protected Void doInBackground(Void... voids) {
        try {
            fileContent = Utility.getStringChat(new File(path));
        } catch (Exception e) {
            promise.reject(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        promise.resolve(fileContent);
    }
}
