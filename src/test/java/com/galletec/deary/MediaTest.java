/*
 * Tests ImportModule.getMedia, which takes media messages (type 3) and resolves with [messages,
 * errors]. Each file that is found must be saved under TextVibes in external storage and its
 * message updated, while a file that is not found leaves type 3 and adds an error. Files come from
 * a given zip, from import_file.zip when the uri is null, or from http links served by a local
 * server.
 */
package com.galletec.deary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class MediaTest extends JsSide {
    static final String PHOTO = "messages/inbox/a_1/photos/p.jpg";

    /** getMedia's [messages, errors] for messages of type 3 as JavaScript sends them. */
    private ReadableArray media(String zipUri, String version, String... uris) throws Exception {
        WritableArray messages = Arguments.createArray();
        for (String uri : uris) {
            WritableMap message = Arguments.createMap();
            message.putDouble("type", 3);
            message.putString("uriStorage", uri);
            message.putString("datetime", "31/12/2020, 22:15");
            // Ids run m0, m1 and so on, since size() is read before each push.
            message.putString("message_id", "m" + messages.size());
            message.putString("uriLocal", "");
            messages.pushMap(message);
        }
        return (ReadableArray) call(p -> module.getMedia(zipUri, version, messages, p)).value;
    }

    private static void assertSaved(ReadableMap message, String name, int type, long size) {
        String uri = "file://" + new File(new File(Environment.getExternalStorageDirectory(), "TextVibes"), name).getAbsolutePath();
        assertEquals(uri, message.getString("uriLocal"));
        assertEquals(uri, message.getString("uriStorage"));
        assertEquals(size, new File(Uri.parse(uri).getPath()).length());
        assertEquals(size, (long) message.getDouble("size"));
        assertEquals(type, message.getInt("type"));
    }

    @Test
    public void getMediaExtractsTheFilesFromTheZip() throws Exception {
        // Entries are given as path and content pairs; the contents hold 4, 3 and 5 bytes, which
        // are the sizes checked below.
        File zip = zip("media.zip", PHOTO, "jpeg", "messages/inbox/a_1/audio/s.mp3", "mp3", "messages/inbox/a_1/files/t.xlsx", "xlsx!");
        ReadableArray result = media(Uri.fromFile(zip).toString(), "messenger", PHOTO,
                "messages/inbox/a_1/audio/s.mp3", "messages/inbox/a_1/files/t.xlsx", "messages/inbox/a_1/photos/gone.png");
        ReadableArray messages = result.getArray(0);
        // Types follow the extension: jpg gives 1, mp3 2 and xlsx 5. gone.png, which is not in the
        // zip, stays 3 and is named in the only error.
        assertSaved(messages.getMap(0), "p.jpg", 1, 4);
        assertSaved(messages.getMap(1), "s.mp3", 2, 3);
        assertSaved(messages.getMap(2), "t.xlsx", 5, 5);
        assertEquals(3, messages.getMap(3).getInt("type"));
        assertEquals(1, result.getArray(1).size());
        assertTrue(result.getArray(1).getString(0).contains("gone.png"));

        // With a null uri the zip is expected at import_file.zip in the files directory.
        Files.copy(zip.toPath(), new File(reactContext.getFilesDir(), "import_file.zip").toPath());
        result = media(null, "cross_app", PHOTO);
        assertSaved(result.getArray(0).getMap(0), "p.jpg", 1, 4);
        assertEquals(0, result.getArray(1).size());

        // Even with that file present, version whatsapp must be rejected.
        assertTrue(call(p -> module.getMedia(null, "whatsapp", Arguments.createArray(), p)).rejected());
    }

    @Test
    public void getMediaDownloadsLinks() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/o/", exchange -> {
            // The body is the request path, so a download's size is its path length, e.g. 8 for
            // /o/a.jpg. The query is not part of the path, and a path containing missing gets a
            // 404 with no body.
            byte[] body = exchange.getRequestURI().getPath().getBytes();
            boolean found = !exchange.getRequestURI().getPath().contains("missing");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(found ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/o/";
            ReadableArray result = media(null, "instagram - messages_json", base + "a.jpg?alt=media",
                    base + "b.mp4?alt=media", base + "missing.gif?alt=media");
            assertSaved(result.getArray(0).getMap(0), "a.jpg", 1, "/o/a.jpg".length());
            assertSaved(result.getArray(0).getMap(1), "b.mp4", 4, "/o/b.mp4".length());
            // The 404 download stays type 3 and gives the only error; mp4 gets type 4.
            assertEquals(3, result.getArray(0).getMap(2).getInt("type"));
            assertEquals(1, result.getArray(1).size());

            // Even with a zip and version messenger, an http link is downloaded rather than looked
            // up in the zip.
            String zip = Uri.fromFile(zip("links.zip", PHOTO, "jpeg")).toString();
            result = media(zip, "messenger", base + "c.png?alt=media");
            assertSaved(result.getArray(0).getMap(0), "c.png", 1, "/o/c.png".length());
        } finally {
            server.stop(0);
        }
    }
}
