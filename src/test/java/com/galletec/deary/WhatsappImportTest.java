/*
 * Tests ImportModule's reading of a WhatsApp text export. getNamesFromTxt resolves with [senders,
 * each sender's first datetime, message counts], and saveJsonFileFromTxt writes the parsed
 * messages to a JSON file in the files directory named by the chat id.
 */
package com.galletec.deary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import com.facebook.react.bridge.ReadableArray;

import org.json.JSONArray;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class WhatsappImportTest extends JsSide {
    /**
     * The first line has no sender and is not counted; the untimed line continues Jane Doe's
     * message, and John's text holds a colon.
     */
    static final String ANDROID = "31/12/2020, 22:14 - Messages and calls are end-to-end encrypted.\n"
            + "31/12/2020, 22:15 - Jane Doe: hi\nhow are you?\n"
            + "31/12/2020, 22:16 - John: fine: thanks\n"
            + "01/01/2021, 09:00 - Jane Doe: happy new year\n";

    private String txt(String name, String chat) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), chat.getBytes("UTF-8"));
        return Uri.fromFile(file).toString();
    }

    private String names(String chat) throws Exception {
        String uri = txt("chat.txt", chat);
        ReadableArray names = (ReadableArray) call(p -> module.getNamesFromTxt(uri, p)).value;
        // Counts print as 2.0 because the stub array stores numbers as doubles.
        return names.getArray(0).toArrayList() + " " + names.getArray(1).toArrayList() + " " + names.getArray(2).toArrayList();
    }

    @Test
    public void getNamesFromTxtFindsTheSenders() throws Exception {
        assertEquals("[Jane Doe, John] [31/12/2020, 22:15, 31/12/2020, 22:16] [2.0, 1.0]", names(ANDROID));
        assertEquals("[Ann, Bo] [12/31/20, 10:15 PM, 12/31/20, 10:17 PM] [1.0, 1.0]",
                names("12/31/20, 10:15 PM - Ann: hey\n12/31/20, 10:17 PM - Bo: ok"));
        // John sends twice, so his count is 2 but his first time is the one kept.
        assertEquals("[Jane Doe, John] [31/12/2020, 22:15:03, 31/12/2020, 22:16:00] [1.0, 2.0]",
                names("[31/12/2020, 22:15:03] Jane Doe: hi\n[31/12/2020, 22:16:00] John: yo\n[31/12/2020, 22:16:09] John: 2"));
    }

    @Test
    public void saveJsonFileFromTxtWritesTheMessages() throws Exception {
        String uri = txt("chat.txt", ANDROID);
        String saved = (String) call(p -> module.saveJsonFileFromTxt(uri, "42", p)).value;
        File json = new File(reactContext.getFilesDir(), "chat-android-42.json");
        assertEquals(Uri.fromFile(json).toString(), saved);
        JSONArray messages = new JSONArray(new String(Files.readAllBytes(json.toPath()), "UTF-8"));
        // Three messages, because the sender-less first line is left out.
        assertEquals(3, messages.length());
        assertEquals("hi\nhow are you?", messages.getJSONObject(0).getString("text"));
        assertEquals("31/12/2020, 22:15", messages.getJSONObject(0).getString("datetime"));
        assertEquals("John", messages.getJSONObject(1).getString("sender"));
        assertEquals("fine: thanks", messages.getJSONObject(1).getString("text"));

        // An id of /../../x is refused with this message; ../x gets past that check but must fail
        // while writing, and neither may create x.json above the files directory.
        assertEquals("Invalid chat id", call(p -> module.saveJsonFileFromTxt(uri, "/../../x", p)).error);
        assertEquals("saveJsonFileFromTxt_creating_json_file", call(p -> module.saveJsonFileFromTxt(uri, "../x", p)).code);
        assertFalse(new File(reactContext.getFilesDir().getParentFile(), "x.json").exists());
    }
}
