/*
 * Copies a user-picked document into app storage and summarises the chats inside a zip export.
 * saveFileFromUri stores the document under a fixed name and reports whether it is txt or zip.
 * getPlatformFromZip tells a Messenger inbox layout apart from anything else, which it takes as
 * Instagram, and the matching getChatsListFrom method turns the archive into ChatInfos summaries
 * holding a name, participants and a message count. Messenger chats come from the first message
 * file in each inbox folder, read as JSON or HTML by its extension, while Instagram chats all come
 * from one JSON array. Each zip method opens its own ZipFile and closes it before returning.
 */
package com.galletec.deary.importModule.utils;

import android.content.Context;
import android.net.Uri;
import android.util.JsonReader;

import com.galletec.deary.importModule.ImportModule;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Import {
    private final static String TXT = "txt";
    private final static String ZIP = "zip";
    private static final String E_SAVE_ERROR = "E_SAVE_ERROR";
    /**
     * Platform labels returned by getPlatformFromZip.
     */
    public static final String MESSENGER = "MESSENGER";
    public static final String INSTAGRAM = "INSTAGRAM";


    /**
     * Streams the document behind a content URI into the app's files directory in 1 KB blocks and
     * returns "txt" or "zip". The file name is fixed per extension, so each import overwrites the
     * previous file of the same kind. The input is opened before the try, so a failure while
     * creating or writing the output file still closes it in the finally block.
     */
    public static String saveFileFromUri(String uri, Context context) throws Exception {
        String extensionToReturn = getExtension(uri, context.getContentResolver().getType(Uri.parse(uri)));

        String fileName;
        switch (extensionToReturn) {
            case TXT: fileName = "import_file.txt"; break;
            case ZIP: fileName = "import_file.zip"; break;
            default: throw new Exception("Extension not found");
        }

        OutputStream output = null;
        DataInputStream input = new DataInputStream(context.getContentResolver().openInputStream(Uri.parse(uri)));

        File file = new File(context.getFilesDir(), fileName);

        try {
            output = new FileOutputStream(file);
            final byte data[] = new byte[1024];
            int read;
            while ((read = input.read(data)) != -1) {
                output.write(data, 0, read);
            }
            output.flush();
        } finally {
            if (output != null) output.close();
            input.close();
        }

        return extensionToReturn;
    }

    private static String getExtension(String uri, String mimeType) {
        // The provider's MIME type is checked first, so a zip whose name has no suffix is found;
        // else the suffix, in any case. With no dot, lastIndexOf gives -1 and the whole URI is
        // compared.
        String extension = uri.substring(uri.lastIndexOf(".") +1);

        if ((mimeType != null && mimeType.contains(ZIP)) || extension.equalsIgnoreCase(ZIP))
            return ZIP;
        else
            return TXT;
    }

    /**
     * Returns MESSENGER if any entry path contains messages/inbox/<folder>/message_1, and
     * INSTAGRAM otherwise, so an archive with no entries is reported as INSTAGRAM. The pattern has
     * no trailing dot, so names such as message_10 match too.
     */
    public static String getPlatformFromZip(File fileZip) throws IOException {
        String platform = "";
        ZipFile zipFile = new ZipFile(fileZip);
        Enumeration<? extends ZipEntry> e = zipFile.entries();
        String folder = "messages/inbox/([^/]*)/message_1";
        while (e.hasMoreElements()) {
            // Getting file information
            ZipEntry entry = e.nextElement();

            // Checking for the instance of file
            Pattern pattern = Pattern.compile(folder);
            Matcher matcher = pattern.matcher(entry.getName());
            if (matcher.find()) {
                platform = MESSENGER;
            }
        }
        zipFile.close();
        if (platform.equals(""))
            platform = INSTAGRAM;
        return platform;
    }

    /**
     * Looks for an entry whose path contains messages.json anywhere, so a nested file is found,
     * and returns one ChatInfos per chat listed in it. If several entries match, the set built
     * from the last one replaces the earlier sets. With no match the set is empty.
     */
    public static Set<ChatInfos> getChatsListFromInstagram(File fileZip) throws IOException {
        ZipFile zipFile = new ZipFile(fileZip);
        Set<ChatInfos> setChats = new HashSet<>();

        String messagesJson = "messages.json";

        Enumeration<? extends ZipEntry> e = zipFile.entries();
        try {
            while (e.hasMoreElements()) {
                // Getting file information
                ZipEntry entry = e.nextElement();

                // Checking for the instance of file
                Pattern pattern = Pattern.compile(messagesJson);
                Matcher matcher = pattern.matcher(entry.getName());
                if (matcher.find()) {
                    List<ChatInfos> listChats = readInstagramJsonFromStream(zipFile, entry);
                    setChats = new HashSet<>(listChats);
                }
            }
        } finally {
            zipFile.close();
        }
        return setChats;
    }

    /**
     * Parses a top-level array in which each object is one chat. It collects "participants" as
     * strings and counts the elements of "conversation" with skipValue, without parsing them. The
     * owner's username is found first by a separate full pass over the same entry and is then left
     * out of the chat name. The chat ID is the chat's position in the array as a string, so the
     * first chat gets "0".
     */
    private static List<ChatInfos> readInstagramJsonFromStream(ZipFile zipFile, ZipEntry entryFile)  throws IOException {

        List<ChatInfos> listChatsInfos = new ArrayList<>();

        InputStream inputStream = zipFile.getInputStream(entryFile);
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
        Set<String> participantsSet = new HashSet<>();
        String instagramUsername = getInstagramUsername(zipFile, entryFile);
        int numberOfMessages;
        reader.beginArray();
        int indexChat = 0;
        while (reader.hasNext()) {

            reader.beginObject();

            numberOfMessages = 0;
            // Reset for each chat; the set keeps a name listed twice in one chat only once.
            participantsSet = new HashSet<>();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("participants")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        String participant = reader.nextString();
                        participantsSet.add(participant);
                    }
                    reader.endArray();
                } else if (name.equals("conversation")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.skipValue();
                        numberOfMessages++;
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            // The name joins the other participants with " - " in set order. For example,
            // participants p1, p2 and owner give "p1 - p2" or "p2 - p1". If the owner is the only
            // participant, the name is empty.
            List<String> listParticipants = new ArrayList<>(participantsSet);
            StringBuilder name = new StringBuilder();
            for (String s : listParticipants) {
                if (!s.equals(instagramUsername)) {
                    if (name.toString().isEmpty())
                        name = new StringBuilder(s);
                    else {
                        name.append(" - ");
                        name.append(s);
                    }
                }
            }
            // The stored participant list still includes the owner.
            ChatInfos chatInfos = new ChatInfos(String.valueOf(indexChat), name.toString(), listParticipants, ChatInfos.JSON, numberOfMessages, ImportModule.INSTAGRAM, null);
            listChatsInfos.add(chatInfos);
            indexChat++;
        }
        reader.close();
        return listChatsInfos;
    }

    /**
     * Counts how many times each username appears across all participant lists and returns the
     * most frequent one. For example, counts owner 3, p1 2 and p2 1 return owner. Because the
     * comparison is >=, a tie goes to whichever tied name the HashMap yields last. An empty array
     * returns null.
     */
    private static String getInstagramUsername(ZipFile zipFile, ZipEntry entryFile) throws IOException {
        InputStream inputStream = zipFile.getInputStream(entryFile);
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
        Map<String, Integer> usernamesTimes = new HashMap<String, Integer>();
        reader.beginArray();
        while (reader.hasNext()) {

            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("participants")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        String participant = reader.nextString();
                        Integer occurences = usernamesTimes.get(participant);
                        if (occurences == null)
                            usernamesTimes.put(participant, 1);
                        else
                            usernamesTimes.put(participant, occurences + 1);
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        reader.close();
        String usernameToReturn = null;
        int currentMaxOccurrence = 0;
        for (String username : usernamesTimes.keySet()) {
            Integer value = usernamesTimes.get(username);
            if (value != null && value >= currentMaxOccurrence) {
                currentMaxOccurrence = value;
                usernameToReturn = username;
            }
        }

        return usernameToReturn;
    }

    /**
     * Builds one ChatInfos from the first message file of every inbox folder and prefers chats
     * with more than 50 messages. Counts 10, 60 and 200 return only the chats with 60 and 200,
     * while counts 10 and 30 return both; a chat with exactly 50 is left out whenever a larger one
     * exists. An extension matching neither ChatInfos.JSON nor ChatInfos.HTML throws, which ends
     * the whole listing after the zip is closed.
     */
    public static Set<ChatInfos> getChatsListFromMessenger(File fileZip) throws IOException {
        ZipFile zipFile = new ZipFile(fileZip);
        Set<ChatInfos> setChatsWithMinMessages = new HashSet<>();
        Set<ChatInfos> setChats = new HashSet<>();
        // Only the first part of a chat is read: message_1 must be followed by its extension, so
        // message_10.json and later parts do not match.
        String folder = "messages/inbox/([^/]*)/message_1\\.";
        Enumeration<? extends ZipEntry> e = zipFile.entries();
        try {
            while (e.hasMoreElements()) {
                // Getting file information
                ZipEntry entry = e.nextElement();
                String entryName = entry.getName();

                // Checking for the instance of file
                Pattern pattern = Pattern.compile(folder);
                Matcher matcher = pattern.matcher(entry.getName());
                if (matcher.find()) {
                    // The text after the last dot, for example "json" for message_1.json.
                    String extension = entryName.substring(entryName.lastIndexOf(".") +1);
                    ChatInfos currentChat = getChatInfoFromEntryWithExtension(zipFile, entry, extension);
                    setChats.add(currentChat);
                    if (currentChat.getNumberOfMessages() > 50)
                        setChatsWithMinMessages.add(currentChat);
                }
            }
        } finally {
            zipFile.close();
        }
        if (setChatsWithMinMessages.isEmpty()) return setChats;
        else return setChatsWithMinMessages;
    }

    private static ChatInfos getChatInfoFromEntryWithExtension(ZipFile zipFile, ZipEntry entry, String extension) throws IOException {
        if (extension.equals(ChatInfos.JSON)) return getChatInfoFromJson(zipFile, entry);
        else if (extension.equals(ChatInfos.HTML)) return getChatInfoFromHtml(zipFile, entry);
        else throw new IOException("File extension unwkown");
    }

    /**
     * The type is set here because readJsonFromStream passes null for it.
     */
    private static ChatInfos getChatInfoFromJson(ZipFile zipFile, ZipEntry entryFile) throws IOException {
        ChatInfos chatToReturn = readJsonFromStream(zipFile, entryFile);
        chatToReturn.setType(ChatInfos.JSON);
        return chatToReturn;
    }

    /**
     * Streams a Messenger JSON chat with Gson's JsonReader. "title" becomes the name, the "name"
     * value of each participant object is collected, and "messages" elements are only counted with
     * skipValue, so message bodies are never held in memory. Other keys are skipped. The name
     * stays null when there is no title key, and the ID is the inbox folder name from getIdChat.
     */
    private static ChatInfos readJsonFromStream(ZipFile zipFile, ZipEntry entryFile)  throws IOException {
        String name = null;
        Set<String> participantsSet = new HashSet<>();
        int numberOfMessages = 0;

        InputStream inputStream = zipFile.getInputStream(entryFile);
        com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new InputStreamReader(inputStream));
        reader.beginObject();
        while (reader.hasNext()) {
            String propertyName = reader.nextName();
            switch (propertyName) {
                case "title":
                    name = reader.nextString();
                    break;
                case "participants":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        if (reader.nextName().equals("name")) {
                            String participant = reader.nextString();
                            participantsSet.add(participant);
                        }
                        reader.endObject();
                    }
                    reader.endArray();
                    break;
                case "messages":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.skipValue();
                        numberOfMessages++;
                    }
                    reader.endArray();
                    break;
                default:
                    reader.skipValue();
                    break;
            }

        }
        reader.close();
        return new ChatInfos(Import.getIdChat(entryFile), name, new ArrayList<>(participantsSet), null, numberOfMessages, ImportModule.MESSENGER, null);
    }

    /**
     * Scans an HTML chat in 2 KB chunks instead of loading the whole file. The title is searched
     * for in each chunk until a non-empty one is found. The sender markup is chosen once, trying
     * usernameRegexVersion1 before usernameRegexVersion0. Until one of them matches, the type
     * stays -1, no senders are counted, and the final type is stored in the ChatInfos.
     */
    private static ChatInfos getChatInfoFromHtml(ZipFile zipFile, ZipEntry entryFile) throws IOException {
        Set<String> participantsSet = new HashSet<>();
        int numberOfMessages = 0;
        int typeParticipantName = -1;

        ByteArrayOutputStream bytesBackup = new ByteArrayOutputStream();
        int read;
        byte[] buffer = new byte[2048];
        InputStream inputStream = zipFile.getInputStream(entryFile);
        String tail = "";
        String name = null;
        while ((read = inputStream.read(buffer)) != -1) {
            bytesBackup.write(buffer, 0, read);

            // bytesBackup is reset at the end of each pass, so it holds only this chunk, decoded
            // with the platform default charset.
            String chunkContent = new String(bytesBackup.toByteArray());
            if (name == null || name.equals("")) {
                name = getTitleFromHtml(tail + chunkContent);
            }
            if (typeParticipantName == -1) {
                Pattern patternParticipantName1 = Pattern.compile("\\<div class=\"" + ImportModule.myDiv.usernameRegexVersion1 + "\\\"\\>(.*?)\\<\\/div\\>");
                Matcher matcherParticipantName1 = patternParticipantName1.matcher(tail + chunkContent);
                if (matcherParticipantName1.find()) {
                    typeParticipantName = 1;
                } else {
                    Pattern patternParticipantName2 = Pattern.compile("\\<div class=\"" + ImportModule.myDiv.usernameRegexVersion0 + "\\\"\\>(.*?)\\<\\/div\\>");
                    Matcher matcherParticipantName2 = patternParticipantName2.matcher(tail + chunkContent);
                    if (matcherParticipantName2.find())
                        typeParticipantName = 0;
                }
            }

            Set<String> participantNameFound = getUsernameSetFromHtml(tail + chunkContent, typeParticipantName);
            // Each chunk adds the number of distinct sender names it contains, so several messages
            // from one sender in the same chunk count once. For example, three messages from one
            // sender and one from another add 2.
            numberOfMessages += participantNameFound.size();
            participantsSet.addAll(participantNameFound);
            participantNameFound.clear();

            bytesBackup.reset();
            // The last 20 characters are carried into the next search, so a tag cut at a chunk
            // boundary can still match when its cut-off start lies within them; a chunk shorter
            // than that is carried whole.
            tail = chunkContent.substring(chunkContent.length() - 20 > 0 ? chunkContent.length() - 20 : 0);
        }
        inputStream.close();

        return new ChatInfos(Import.getIdChat(entryFile), name, new ArrayList<>(participantsSet), ChatInfos.HTML, numberOfMessages, ImportModule.MESSENGER, typeParticipantName);
    }

    /**
     * Returns the group of the first title match, or "" when there is none, which makes
     * getChatInfoFromHtml try again on the next chunk.
     */
    private static String getTitleFromHtml(String htmlContent) {
        List<String> allMatches = new ArrayList<>();
        Pattern p = Pattern.compile("\\<div class=\"" + ImportModule.myDiv.titleRegex + "\\\"\\>(.*?)\\<\\/div\\>");
        Matcher m =p.matcher(htmlContent);
        while (m.find()) {
            allMatches.add(m.group(1));
        }
        if (allMatches.size() > 0)
            return allMatches.get(0);
        else return "";
    }

    /**
     * Type 0 selects usernameRegexVersion0, any other value except -1 selects
     * usernameRegexVersion1, and -1 gives an empty set. The lazy group ends at the first closing
     * div, and because matches go into a set, a repeated name appears once.
     */
    public static Set<String> getUsernameSetFromHtml(String htmlContent, int type) {
        Set<String> allMatches = new HashSet<>();
        if (type != -1) {
            String htmlTag;
            if (type == 0)
                htmlTag = ImportModule.myDiv.usernameRegexVersion0;
            else
                htmlTag = ImportModule.myDiv.usernameRegexVersion1;

            Pattern p = Pattern.compile("\\<div class=\"" + htmlTag + "\\\"\\>(.*?)\\<\\/div\\>");
            Matcher m = p.matcher(htmlContent);
            while (m.find()) {
                allMatches.add(m.group(1));
            }
        }
        return allMatches;
    }

    /**
     * Returns the folder name between messages/inbox/ and /message_, for example "group_x" for
     * messages/inbox/group_x/message_1.json. With no match, get(0) throws
     * IndexOutOfBoundsException; the callers here pass only entries already matched by an inbox
     * pattern.
     */
    public static String getIdChat(ZipEntry entry) {
        Pattern pattern = Pattern.compile("messages/inbox/([^/]*)/message_");
        Matcher matcher = pattern.matcher(entry.getName());
        List<String> allMatches = new ArrayList<>();
        while (matcher.find()){
            allMatches.add(matcher.group(1));
        }
        return allMatches.get(0);
    }
}
