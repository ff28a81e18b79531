/*
 * Holds the metadata of an imported chat: its id, title, participant names, source format (HTML or
 * JSON), message count, platform and an HTML regex version. It serialises itself to JSON with
 * Gson. Equality compares only the id, and the hash code is the same for every instance.
 */
package com.galletec.deary.importModule.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class ChatInfos {

    /**
     * Values meant for the type field; Gson does not serialise static fields, so these never
     * appear in toJsonString output.
     */
    public static String HTML="html";
    public static String JSON="json";

    String id;
    String title;
    List<String> namesList = new ArrayList<>();

    String type;  // html or json
    int numberOfMessages;
    String platform;
    /**
     * Boxed so it can be null, for example for chats whose type is JSON.
     */
    Integer htmlMessengerRegexVersion;

    public ChatInfos(String id, String title, List<String> namesList, String type, int numberOfMessages, String platform, Integer htmlMessengerRegexVersion) {
        this.id = id;
        this.title = title;
        this.namesList = namesList;
        this.type = type;
        this.numberOfMessages = numberOfMessages;
        this.platform = platform;
        this.htmlMessengerRegexVersion = htmlMessengerRegexVersion;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getNamesList() {
        return namesList;
    }

    public void setNamesList(List<String> namesList) {
        this.namesList = namesList;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getNumberOfMessages() {
        return numberOfMessages;
    }

    public void setNumberOfMessages(int numberOfMessages) {
        this.numberOfMessages = numberOfMessages;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /* Standard method used for Arrays functions. Only relys on ID.*/
    @Override
    public boolean equals(Object object) {
        // Only the ids are compared, so two chats with the same id but different titles or counts
        // are equal.
        ChatInfos other = (ChatInfos) object;
        return other.getId().equals(this.id);
    }

    /* Standard method used for Arrays functions. */
    @Override
    public int hashCode() {
        // A constant hash stays consistent with id-based equals, but it puts all instances in one
        // bucket, so hash sets compare each element by equals.
        return 1;
    }

    public String toJsonString() {
        // Serialises every instance field, including htmlMessengerRegexVersion, which has no
        // getter. Null fields are left out under Gson's defaults.
        return createDefaultGson().toJson(this);
    }

    public static Gson createDefaultGson() {
        // Builds a new Gson with default settings on each call.
        return new GsonBuilder().create();
    }
}
