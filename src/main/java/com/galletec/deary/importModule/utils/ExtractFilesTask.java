/*
 * Saves the file of each message in a chat import to the phone. Messages whose storage URI is a
 * web address are downloaded; all others are extracted from the given zip file. Afterwards the zip
 * is closed and the promise resolves with [messages, errors], just like DownloadFilesTask.
 * Per-message failures and a failed close go into errors rather than rejecting the promise.
 */
package com.galletec.deary.importModule.utils;

import android.os.AsyncTask;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/* AsyncTask extract the zip, and checks if some messages have been added (e.g GIF from Giphy).
* Used to decode every file from the zip file.*/
public class ExtractFilesTask extends AsyncTask<Void, Void, Void> {

    ArrayList<String> errors = new ArrayList<>();
    private final Promise promise;
    private ZipFile zipFile;
    private final List<Message> messages;

    public ExtractFilesTask(List<Message> messages, ZipFile zipFile, Promise promise) {
        this.zipFile = zipFile;
        this.promise = promise;
        this.messages = messages;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        for (Message message : messages) {
            if(message.getUriStorage().contains("http://") || message.getUriStorage().contains("https://")) {
                FileManager.downloadFile(message, errors);
            } else FileManager.extractFile(message, zipFile, errors);
        }
        try {
            // The zip is closed only after the loop, because every extraction reads from it. This
            // task owns closing it, so callers must not reuse the zip afterwards.
            zipFile.close();
        } catch (IOException e) {
            errors.add(e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            WritableArray returnArray = Arguments.createArray();
            // The first element holds the messages with their new local URIs, sizes and types, the
            // second the error strings.
            returnArray.pushArray(Utility.getMessagesAsWritableArray(messages));
            returnArray.pushArray(Utility.getErrorsAsWritableArray(errors));
            promise.resolve(returnArray);

        } catch (Exception ex) {
            promise.reject(ex);
            ex.printStackTrace();
        }
    }
}
