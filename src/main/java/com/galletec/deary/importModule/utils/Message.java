/*
 * Holds one message's metadata, built from an untyped map, and serialises itself back to JSON with
 * Gson. The constructor copies five keys from the map. size is not among them and stays 0 until
 * setSize is called. getFileName derives a file name from uriStorage in one of two ways.
 */
package com.galletec.deary.importModule.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Message {
    int type;
    String uriStorage;
    String datetime;
    String message_id;

    long size;

    String uriLocal;

    /**
     * The argument must be a Map with String keys. "type" must hold an Integer, since a missing
     * key or another number type fails the (int) cast. The string keys may be absent and are then
     * null.
     */
    public Message(Object message) {
        Map<String, Object> map = (Map<String, Object>) message;
        this.type = (int) map.get("type");
        this.uriStorage = (String) map.get("uriStorage");
        this.datetime = (String) map.get("datetime");
        this.message_id = (String) map.get("message_id");
        this.uriLocal = (String) map.get("uriLocal");
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUriStorage() {
        return uriStorage;
    }

    public void setUriStorage(String uriStorage) {
        this.uriStorage = uriStorage;
    }

    public String getUriLocal() {
        return uriLocal;
    }

    public void setUriLocal(String uriLocal) {
        this.uriLocal = uriLocal;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getMessage_id() {
        return message_id;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    /**
     * With isFirebase, uriStorage must have a query string after its last slash, and the segment
     * before the "?" is returned, for example pic.jpg from a/b/pic.jpg?x=1. Without a query
     * string, find fails and group throws IllegalStateException. Otherwise File.getName returns
     * the last path segment.
     */
    public String getFileName(boolean isFirebase) {
        if (isFirebase) {
            Pattern pattern = Pattern.compile("[^/]+(?=\\?[^/]*$)");
            Matcher matcher = pattern.matcher(uriStorage);
            matcher.find();
            return matcher.group();
        } else {
            File file = new File(uriStorage);
            return file.getName();
        }
    }

    /**
     * Gson uses the field names as keys, so the ID is written as message_id, and by default it
     * leaves out null fields.
     */
    public String toJsonString() {
        return createDefaultGson().toJson(this);
    }

    public static Gson createDefaultGson() {
        return new GsonBuilder().create();
    }
}
