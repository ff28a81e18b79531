/*
 * Downloads each message's remote file in the background. It then resolves the promise with a
 * two-element array: the updated messages first, the collected error strings second. A failure for
 * one message is recorded in errors and does not stop the loop; only a failure while building the
 * result rejects the promise.
 */
package com.galletec.deary.importModule.utils;

import android.os.AsyncTask;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableArray;

import java.util.ArrayList;
import java.util.List;

/* AsyncTask that downloads the file of every message onto the phone.*/
public class DownloadFilesTask extends AsyncTask<Void, Void, Void> {

    ArrayList<String> errors = new ArrayList<>();
    List<Message> messages;
    Promise promise;

    public DownloadFilesTask(List<Message> messages, Promise promise) {
        this.promise = promise;
        this.messages = messages;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // downloadFile updates each message in place (URIs, size, type), and those updated
        // messages are what get returned.
        for (Message message : messages) {
            FileManager.downloadFile(message, errors);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            WritableArray returnArray = Arguments.createArray();
            returnArray.pushArray(Utility.getMessagesAsWritableArray(messages));
            returnArray.pushArray(Utility.getErrorsAsWritableArray(errors));
            // The promise is resolved even when errors is not empty; callers must check the second
            // element.
            promise.resolve(returnArray);

        } catch (Exception ex) {
            promise.reject(ex);
            ex.printStackTrace();
        }
    }
}
