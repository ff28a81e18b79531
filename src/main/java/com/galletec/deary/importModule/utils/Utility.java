package com.galletec.deary.importModule.utils;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.galletec.deary.importModule.ImportModule;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helpers for ImportModule: reading chat files, writing a chat's files out of an export zip,
 * reading WhatsApp text exports, and the maps and arrays exchanged with JavaScript.
 */
public class Utility {
    /**
     * A line that starts a WhatsApp message or notice: "31/12/2020, 22:15 - " from Android, with
     * 12-hour times too, or "[31/12/2020, 22:15:03] " from an iPhone. The date and time are group 1
     * or 2, the rest of the line group 3.
     */
    private static final String DATE_TIME = "\\d{1,2}[/.-]\\d{1,2}[/.-]\\d{2,4},? \\d{1,2}:\\d{2}(?::\\d{2})?(?:[ \\u202f]?[AaPp]\\.?[Mm]\\.?)?";
    private static final Pattern WHATSAPP_LINE = Pattern.compile("^(?:\\[(" + DATE_TIME + ")\\] |(" + DATE_TIME + ") - )(.*)$");

    /**
     * The file's whole text, read as UTF-8, line breaks kept.
     */
    public static String getStringChat(File file) throws IOException {
        DataInputStream input = new DataInputStream(new FileInputStream(file));
        try {
            byte[] bytes = new byte[(int) file.length()];
            input.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } finally {
            input.close();
        }
    }

    /**
     * Writes chat id out of the zip into the files directory and returns the written files as
     * "file://" URIs, in the zip's order. For Instagram, id is a conversation's index in
     * messages.json, or several joined by "-" for a merged chat; each conversation is written as
     * chat-<coupleUid>-<index>.json. Otherwise every entry whose name ends in
     * messages/inbox/<id>/message_<n>.<type> (cross-app-inbox for cross-app chats), below a top
     * folder or not, is copied as chat-<coupleUid>-message_<n>.<type>.
     */
    public static ArrayList<String> saveFile(File zip, String coupleUid, String id, String type, String versionZip, Context context) throws IOException {
        ArrayList<String> paths = new ArrayList<>();
        ZipFile zipFile = new ZipFile(zip);
        try {
            if (versionZip.equals(ImportModule.INSTAGRAM)) {
                List<JsonElement> conversations = getInstagramConversations(zipFile);
                for (String index : id.split("-")) {
                    File file = new File(context.getFilesDir(), "chat-" + coupleUid + "-" + index + ".json");
                    createJsonFile(conversations.get(Integer.parseInt(index)).toString(), file);
                    paths.add("file://" + file.getAbsolutePath());
                }
            } else {
                String folder = "messages/" + (versionZip.equals(ImportModule.CROSS_APP) ? "cross-app-inbox" : "inbox") + "/" + id + "/";
                Pattern pattern = Pattern.compile(Pattern.quote(folder) + "(message_\\d+\\." + Pattern.quote(type) + ")$");
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    Matcher matcher = pattern.matcher(entry.getName());
                    if (matcher.find()) {
                        File file = new File(context.getFilesDir(), "chat-" + coupleUid + "-" + matcher.group(1));
                        copy(zipFile.getInputStream(entry), file);
                        paths.add("file://" + file.getAbsolutePath());
                    }
                }
            }
        } finally {
            zipFile.close();
        }
        return paths;
    }

    /**
     * The conversation objects of the zip's messages.json, indexed as the chat listing counts them:
     * the last entry of that name is read and values that are not objects are passed over.
     */
    private static List<JsonElement> getInstagramConversations(ZipFile zipFile) throws IOException {
        ZipEntry messagesJson = null;
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.getName().contains("messages.json") && !entry.getName().contains("_messages.json")) {
                messagesJson = entry;
            }
        }
        if (messagesJson == null) {
            throw new IOException("messages.json not found");
        }
        List<JsonElement> conversations = new ArrayList<>();
        InputStreamReader reader = new InputStreamReader(zipFile.getInputStream(messagesJson), StandardCharsets.UTF_8);
        try {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                if (element.isJsonObject()) {
                    conversations.add(element);
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("messages.json could not be read", e);
        } finally {
            reader.close();
        }
        return conversations;
    }

    private static void copy(InputStream input, File file) throws IOException {
        OutputStream output = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } finally {
            output.close();
            input.close();
        }
    }

    /**
     * The messages of a WhatsApp text export in file order, each {datetime, sender, text}. A line
     * that does not start a message continues the one before it; notices, which have no
     * "sender: ", are left out with their continuation lines.
     */
    private static List<String[]> getWhatsappMessages(String chat) {
        List<String[]> messages = new ArrayList<>();
        String[] message = null;
        for (String line : chat.split("\r?\n")) {
            Matcher matcher = WHATSAPP_LINE.matcher(line);
            if (matcher.matches()) {
                String datetime = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
                String rest = matcher.group(3);
                int separator = rest.indexOf(": ");
                message = separator > 0 ? new String[]{datetime, rest.substring(0, separator), rest.substring(separator + 2)} : null;
                if (message != null) {
                    messages.add(message);
                }
            } else if (message != null) {
                message[2] += "\n" + line;
            }
        }
        return messages;
    }

    /**
     * Three index-aligned lists: the senders in the order they first write, the date and time of
     * each one's first message as written, and each one's number of messages as a decimal string.
     */
    public static ArrayList<ArrayList<String>> findWhatsappNames(String chat) {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> firstDates = new ArrayList<>();
        ArrayList<String> counts = new ArrayList<>();
        for (String[] message : getWhatsappMessages(chat)) {
            int index = names.indexOf(message[1]);
            if (index == -1) {
                names.add(message[1]);
                firstDates.add(message[0]);
                counts.add("1");
            } else {
                counts.set(index, String.valueOf(Integer.parseInt(counts.get(index)) + 1));
            }
        }
        ArrayList<ArrayList<String>> result = new ArrayList<>();
        result.add(names);
        result.add(firstDates);
        result.add(counts);
        return result;
    }

    /**
     * The chat as a JSON array of its messages in file order, each {"datetime", "sender", "text"}.
     */
    public static String createJsonContent(String chat) throws JSONException {
        JSONArray array = new JSONArray();
        for (String[] message : getWhatsappMessages(chat)) {
            JSONObject object = new JSONObject();
            object.put("datetime", message[0]);
            object.put("sender", message[1]);
            object.put("text", message[2]);
            array.put(object);
        }
        return array.toString();
    }

    /**
     * Writes the JSON as UTF-8, replacing the file.
     */
    public static void createJsonFile(String json, File file) throws IOException {
        OutputStream output = new FileOutputStream(file);
        try {
            output.write(json.getBytes(StandardCharsets.UTF_8));
        } finally {
            output.close();
        }
    }

    public static WritableArray getChatInfosAsWritableArray(List<ChatInfos> chats) throws JSONException {
        WritableArray array = Arguments.createArray();
        for (ChatInfos chat : chats) {
            array.pushMap(jsonToMap(new JSONObject(chat.toJsonString())));
        }
        return array;
    }

    public static WritableArray getMessagesAsWritableArray(List<Message> messages) throws JSONException {
        WritableArray array = Arguments.createArray();
        for (Message message : messages) {
            array.pushMap(jsonToMap(new JSONObject(message.toJsonString())));
        }
        return array;
    }

    public static WritableArray getErrorsAsWritableArray(ArrayList<String> errors) {
        WritableArray array = Arguments.createArray();
        for (String error : errors) {
            array.pushString(error);
        }
        return array;
    }

    /**
     * A Message for each map that JavaScript sent. JavaScript's numbers arrive as doubles, and
     * Message takes "type" as an Integer.
     */
    public static List<Message> getMessagesFromReadableArray(ReadableArray array) {
        List<Message> messages = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            HashMap<String, Object> map = array.getMap(i).toHashMap();
            map.put("type", ((Number) map.get("type")).intValue());
            messages.add(new Message(map));
        }
        return messages;
    }

    /* A JSON object as a map for JavaScript: numbers, strings, arrays and objects kept as such. */
    private static WritableMap jsonToMap(JSONObject object) throws JSONException {
        WritableMap map = Arguments.createMap();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, jsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, jsonToArray((JSONArray) value));
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    private static WritableArray jsonToArray(JSONArray json) throws JSONException {
        WritableArray array = Arguments.createArray();
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(jsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(jsonToArray((JSONArray) value));
            } else if (value instanceof Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }
}
