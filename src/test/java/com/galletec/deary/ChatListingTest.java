/*
 * Checks, through ImportModule as JavaScript calls it, how chats are listed and saved from
 * Messenger, Instagram and cross-app export zips built in the cache folder. chats() runs
 * getChatsInfo on a zip's file URI, checks the platform it reports and indexes the listed chats by
 * id; the tests then check titles, message counts, sender names and types. Rejections are checked
 * by code and error text. Saving is checked by reading back the files and zip the module returns.
 * Every call goes through JsSide.call, so each promise must settle exactly once.
 */
package com.galletec.deary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChatListingTest extends JsSide {
    /**
     * Two message files of one Messenger chat, with two and three messages, so the listing is
     * expected to count 2 + 3 = 5 for the chat.
     */
    static final String ANN_1 = "{\"participants\":[{\"name\":\"Ann\"},{\"name\":\"Me\"}],\"messages\":[{},{}],\"title\":\"Ann\"}";
    static final String ANN_2 = "{\"participants\":[{\"name\":\"Ann\"},{\"name\":\"Me\"}],\"messages\":[{},{},{}],\"title\":\"Ann\"}";
    /**
     * Three Instagram conversations; the first and third have the same participants in another
     * order and are expected as one chat with id 0-2 and 2 + 1 = 3 messages, the second alone as
     * id 1.
     */
    static final String INSTAGRAM = "[{\"participants\":[\"me\",\"ann\"],\"conversation\":[{\"text\":\"a\"},{}]},"
            + "{\"participants\":[\"me\",\"bob\"],\"conversation\":[{}]},{\"participants\":[\"ann\",\"me\"],\"conversation\":[{\"text\":\"c\"}]}]";

    /** A newer download: the chats sit below a top folder. */
    private File messengerZip() throws Exception {
        // The photo entry is not a message file, so it is expected to add neither a chat nor a
        // saved file.
        String top = "your_activity_across_facebook/messages/inbox/";
        return zip("messenger.zip", top + "ann_1/message_1.json", ANN_1, top + "ann_1/photos/p.jpg", "x",
                top + "ann_1/message_2.json", ANN_2,
                top + "bob_2/message_1.json", "{\"participants\":[{\"name\":\"Bob\"}],\"messages\":[{}],\"title\":\"Bob\"}");
    }

    private File instagramZip() throws Exception {
        return zip("instagram.zip", "profile.json", "{}", "messages.json", INSTAGRAM);
    }

    /** The chats that getChatsInfo lists, by id, after checking the zip's platform. */
    private Map<String, ReadableMap> chats(File zip, String platform) throws Exception {
        ReadableMap info = (ReadableMap) call(p -> module.getChatsInfo(Uri.fromFile(zip).toString(), p)).value;
        assertEquals(platform, info.getString("platform"));
        Map<String, ReadableMap> chats = new HashMap<>();
        ReadableArray list = info.getArray("chatsInfoList");
        for (int i = 0; i < list.size(); i++) {
            chats.put(list.getMap(i).getString("id"), list.getMap(i));
        }
        return chats;
    }

    private static List<Object> names(ReadableMap chat) {
        // The HashSet drops repeated names and their order, so callers compare the result as a
        // set.
        return new ArrayList<>(new HashSet<>(chat.getArray("namesList").toArrayList()));
    }

    @Test
    public void getChatsInfoListsTheChatsOfEachExport() throws Exception {
        Map<String, ReadableMap> chats = chats(messengerZip(), "messenger");
        assertEquals(2, chats.size());
        assertEquals("Ann", chats.get("ann_1").getString("title"));
        assertEquals(5, chats.get("ann_1").getInt("numberOfMessages"));
        assertEquals(new HashSet<>(Arrays.asList("Ann", "Me")), new HashSet<>(names(chats.get("ann_1"))));
        assertEquals("json", chats.get("ann_1").getString("type"));
        assertEquals(1, chats.get("bob_2").getInt("numberOfMessages"));

        // 30 messages over four 512-byte chunks: senders repeat within a chunk, two sender divs are
        // split between chunks and one ends inside the tail that the next chunk is searched with.
        StringBuilder html = new StringBuilder("<div class=\"_3b0d\">Carl</div>");
        // i % 3 == 2 gives Me for i = 2, 5, ..., 29, so 10 of the 30 messages are Me's and 20 are
        // Carl's.
        for (int i = 0; i < 30; i++) {
            html.append("<div class=\"_3-96 _2pio _2lek _2lel\">").append(i % 3 == 2 ? "Me" : "Carl").append("</div><div>fine</div>");
        }
        ReadableMap carl = chats(zip("html.zip", "messages/inbox/carl_3/message_1.html", html.toString()), "messenger").get("carl_3");
        assertEquals("Carl", carl.getString("title"));
        assertEquals(30, carl.getInt("numberOfMessages"));
        assertEquals(new HashSet<>(Arrays.asList("Carl", "Me")), new HashSet<>(names(carl)));
        assertEquals("html", carl.getString("type"));
        assertEquals(0, carl.getInt("htmlMessengerRegexVersion"));

        // The zip-level platform names the Instagram source, while each listed chat reports plain
        // instagram.
        chats = chats(instagramZip(), "instagram - messages_json");
        assertEquals(2, chats.size());
        assertEquals("ann", chats.get("0-2").getString("title"));
        assertEquals(3, chats.get("0-2").getInt("numberOfMessages"));
        assertEquals("bob", chats.get("1").getString("title"));
        assertEquals("instagram", chats.get("1").getString("platform"));

        String dan = "{\"participants\":[{\"name\":\"Dan\"}],\"messages\":[{}],\"title\":\"Dan\"}";
        // A cross-app inbox folder is expected to make both the zip and the chat report cross_app.
        ReadableMap cross = chats(zip("cross.zip", "messages/cross-app-inbox/dan_4/message_1.json", dan), "cross_app").get("dan_4");
        assertEquals("Dan", cross.getString("title"));
        assertEquals("cross_app", cross.getString("platform"));
    }

    /**
     * Each call writes rejected.zip anew, replacing the zip of the call before.
     */
    private Result chatsInfo(String... entries) throws Exception {
        File zip = zip("rejected.zip", entries);
        return call(p -> module.getChatsInfo(Uri.fromFile(zip).toString(), p));
    }

    @Test
    public void getChatsInfoRejectsZipsWithoutChatsOnce() throws Exception {
        // No entry holds chat data, so the error is expected to list every entry name, each ending
        // in a newline.
        Result accountOnly = chatsInfo("profile.json", "{}", "settings.json", "{}");
        assertEquals("no_instagram_data", accountOnly.code);
        assertEquals("profile.json\nsettings.json\n", accountOnly.error);

        // The zip holds only message requests, so the error names that case instead of listing
        // entries.
        Result requests = chatsInfo("messages/message_requests/eve_5/message_1.json", ANN_1);
        assertEquals("getChatsInfo_cannot_find_platform", requests.code);
        assertEquals("only_request_folder", requests.error);

        Result unknown = chatsInfo("notes.txt", "hi");
        assertEquals("getChatsInfo_cannot_find_platform", unknown.code);
        assertEquals("notes.txt\n", unknown.error);

        // A valid messages.json with no conversations is expected to settle without a value.
        Result noChat = chatsInfo("messages.json", "[]");
        assertNull(noChat.value);
    }

    private static String read(String uri) throws Exception {
        return new String(Files.readAllBytes(new File(Uri.parse(uri).getPath()).toPath()), "UTF-8");
    }

    @Test
    public void saveChatSelectedWritesTheChatsFiles() throws Exception {
        String messenger = Uri.fromFile(messengerZip()).toString();
        // Arguments are the zip URI, couple uid, chat id, file type, null and the platform; ann_1
        // has two message files, so two URIs are expected, message_1 first as it sits in the zip.
        ReadableArray saved = (ReadableArray) call(p -> module.saveChatSelected(messenger, "uid", "ann_1", "json", null, "messenger", p)).value;
        assertEquals(2, saved.size());
        assertEquals("file://" + new File(reactContext.getFilesDir(), "chat-uid-message_1.json").getAbsolutePath(), saved.getString(0));
        assertEquals(ANN_1, read(saved.getString(0)));
        assertEquals(ANN_2, read(saved.getString(1)));

        String instagram = Uri.fromFile(instagramZip()).toString();
        // Id 0-2 writes conversations 0 and 2, each as chat-uid-<index>.json, in the order the id
        // lists them.
        saved = (ReadableArray) call(p -> module.saveChatSelected(instagram, "uid", "0-2", "json", null, "instagram", p)).value;
        assertEquals(2, saved.size());
        assertEquals("a", new JSONObject(read(saved.getString(0))).getJSONArray("conversation").getJSONObject(0).getString("text"));
        assertEquals("c", new JSONObject(read(saved.getString(1))).getJSONArray("conversation").getJSONObject(0).getString("text"));
        assertEquals("chat-uid-2.json", new File(saved.getString(1)).getName());

        // Expected to resolve a zip path holding one entry per message file, so an entry ending
        // -message_1.json holds ANN_1 and the other ANN_2.
        String chatZip = (String) call(p -> module.getMessengerChat(messenger, "ann_1", "json", p)).value;
        try (ZipFile zip = new ZipFile(chatZip)) {
            assertEquals(2, zip.size());
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String text = new String(zip.getInputStream(entry).readAllBytes(), "UTF-8");
                assertEquals(entry.getName().endsWith("-message_1.json") ? ANN_1 : ANN_2, text);
            }
        }
    }
}
