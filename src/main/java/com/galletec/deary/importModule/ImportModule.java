/*
 * Exposes a React Native native module that lets the JavaScript side import chat exports. It
 * copies a picked text or zip file into app storage, reads zip entry names to work out which
 * export layouts are present, and lists the conversations found with their participants and
 * message counts. getChatsInfo is the hub: getPlatformFromZip yields a ' - '-joined token string,
 * and each token selects a reader (one JSON array of conversations, or per-conversation JSON or
 * HTML files under inbox folders) whose ChatInfos are merged into one result. Later calls use a
 * chat id and type to save or zip that chat's files, convert a plain-text chat to JSON, or fetch
 * media through background tasks. The only state is the React context, whose files directory holds
 * the fixed names import_file.zip and import_file.txt shared by saveFile, getFile, clean and
 * getMedia; several methods move their work onto a new thread or task and answer through the
 * Promise.
 */
package com.galletec.deary.importModule;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.galletec.deary.importModule.utils.ChatInfos;
import com.galletec.deary.importModule.utils.DownloadFilesTask;
import com.galletec.deary.importModule.utils.ExtractFilesTask;
import com.galletec.deary.importModule.utils.Import;
import com.galletec.deary.importModule.utils.Message;
import com.galletec.deary.importModule.utils.PathUtil;
import com.galletec.deary.importModule.utils.Utility;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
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
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import org.json.JSONException;

public class ImportModule extends ReactContextBaseJavaModule {
  /**
   * Source of the files dir, cache dir and content resolver used throughout; set once in the
   * constructor.
   */
  private final ReactApplicationContext reactContext;
  /**
   * Platform tokens: getPlatformFromZip joins some of these with ' - ' and callers test the result
   * with contains, so renaming one changes which branches match; INSTAGRAM is itself a substring
   * of NO_INSTAGRAM_DATA and INSTAGRAM_MESSENGER.
   */
  public static final String INSTAGRAM = "instagram";
  public static final String MESSENGER = "messenger";
  public static final String INSTAGRAM_MESSENGER = "instagram_messenger";
  public static final String CROSS_APP = "cross_app";
  public static final String NO_INSTAGRAM_DATA = "no_instagram_data";
  public static final String MESSAGES_JSON = "messages_json";
  public static final String REQUEST = "request";
  /**
   * File-type tags returned by saveFile and exported by getConstants; getFile treats any tag other
   * than TXT as ZIP.
   */
  private static final String ZIP = "zip";
  private static final String TXT = "txt";
  private static final String E_SAVE_ERROR = "E_SAVE_ERROR";

  public ImportModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @Override
  public Map<String, Object> getConstants() {
    // Exposed to JavaScript as module constants, so the script side can pass the same tags back to
    // getFile.
    final Map<String, Object> constants = new HashMap<>();
    constants.put("txt", TXT);
    constants.put("zip", ZIP);
    return constants;
  }

  @Nonnull
  @Override
  public String getName() {
    // The JavaScript side looks the module up by this exact string.
    return "ImportModule";
  }

  @ReactMethod
  public void getRealUri(String absoluteUri, Promise promise) {
    try {
      Uri uri = Uri.parse(absoluteUri);

      // PathUtil turns the URI into a filesystem path; a null result becomes a rejection with code
      // uri_null, the same code used when parsing or lookup throws.
      String absPath = PathUtil.getPath(reactContext, uri);

      if(absPath != null) {
        promise.resolve(absPath);
      } else {
        promise.reject("uri_null", "Cannot find path from content resolver");
      }
    } catch (Exception e) {
      promise.reject("uri_null", e);
    }
  }

  @ReactMethod
  public void clean(Promise promise) {
    // Removes both possible copies written by saveFileFromUri; delete returns false for a missing
    // file and that result is ignored, so the promise resolves true even when nothing existed.
    File file = new File(reactContext.getFilesDir(), "import_file.zip");
    File file1 = new File(reactContext.getFilesDir(), "import_file.txt");

    file.delete();
    file1.delete();

    promise.resolve(true);
  }

  @ReactMethod
  public void saveFile(String absUri, Promise promise) {
    // Copying a large export can be slow, so the work runs on a new thread and the promise is
    // settled from there.
    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {
        String absExtension = null;
        try {
          // The MIME type from the content resolver decides the kind; when it is null,
          // getExtension maps the suffix, so 'chat.txt' gives 'text/plain' and is accepted as TXT,
          // while any other suffix gives '' and is rejected below.
          String type = reactContext.getContentResolver().getType(Uri.parse(absUri));
          if (type == null) {
            type = getExtension(absUri);
          }

          String absName = "";

          // Any type containing 'zip' is checked first, so 'application/zip' and the
          // 'zip/application' from getExtension both land here; text types pass only as plain
          // text, and JSON or HTML, judged by the type or a '.json' in the URI, is rejected with
          // the type as message.
          if (type.contains(ZIP)) {
            absExtension = ZIP;
            absName = "import_file.zip";
          } else if (type.contains("text")) {
            if(absUri.contains(".json") || type.contains("json") || type.contains("html")) {
              promise.reject("extension_not_found", type);
              return;
            } else {
              absExtension = TXT;
              absName = "import_file.txt";
            }
          } else {
            promise.reject("extension_not_found", type);
            return;
          }

          // Only content URIs are copied into the files dir under the fixed name; a file path is
          // passed back unchanged, so the fixed-name copy that getFile points at exists only in
          // the content case.
          String absPath = absUri;
          if (absUri.contains("content://")) {

            absPath = saveFileFromUri(absUri, absName);
          }

          // Resolves {uri, type} where type is ZIP or TXT.
          WritableMap map = new WritableNativeMap();
          map.putString("uri", absPath);
          map.putString("type", absExtension);
          promise.resolve(map);
        } catch (Exception e) {
          promise.reject("saveFile_error", e);
        }
      }
    });
    thread.start();
  }




  @ReactMethod
  public void getFile(String absExt, Promise promise) {
    // Resolves [file URI, file name] for the fixed copy name in the files dir; the file is not
    // checked for existence.
    WritableArray array = Arguments.createArray();
    String absName = "";
    if(absExt.equals(TXT)) {
      absName = "import_file.txt";
    } else {
      absName = "import_file.zip";
    }
    array.pushString(Uri.fromFile(new File(reactContext.getFilesDir(), absName)).toString());
    array.pushString(absName);
    promise.resolve(array);
  }

  /**
   * Prefers the provider's display name for content URIs and falls back to the last path segment,
   * e.g. '/x/y/export.zip' gives 'export.zip'.
   */
  public String getFileName(Uri uri) {
    String result = null;
    if (uri.getScheme().equals("content")) {
      Cursor cursor = reactContext.getContentResolver().query(uri, null, null, null, null);
      if (cursor != null  ) {
        try {
          if (cursor.moveToFirst()) {
            // Only the first row is read; the cursor is closed in finally even if reading throws.
            result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
          }
        } finally {
          cursor.close();
        }
      }
    }
    // Reached for non-content schemes and when the query returned no cursor or no row.
    if (result == null) {
      result = uri.getPath();
      int cut = result.lastIndexOf('/');
      if (cut != -1) {
        result = result.substring(cut + 1);
      }
    }
    return result;
  }

  @ReactMethod
  public void getSize(String absPathUri, Promise promise) {
    Uri uri = Uri.parse(absPathUri);
    WritableArray array = Arguments.createArray();
    if(reactContext.getContentResolver() != null) {
      Cursor cursor = reactContext.getContentResolver().query(uri, null, null, null, null);
      if (cursor != null) {
        cursor.moveToFirst();
        long size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
        cursor.close();
        array.pushString(String.valueOf(size));
        array.pushString(getFileName(uri));
        promise.resolve(array);
      }else {
        promise.reject(new Exception("error"));
      }
    } else {
      promise.reject(new Exception("content resolver is null"));
    }
  }

  /**
   * Streams the content URI into the files dir in 1 KB chunks, overwriting any earlier copy of the
   * same name, and returns the absolute path of the copy; both streams are closed in finally.
   */
  private String saveFileFromUri(String absUri, String absName) throws Exception {
    int bufferSize = 1024;
    DataInputStream input = new DataInputStream(reactContext.getContentResolver().openInputStream(Uri.parse(absUri)));
    File tempFile = new File(reactContext.getFilesDir(), absName);

    OutputStream output = null;
    try {
      output = new FileOutputStream(tempFile);
      byte data[] = new byte[bufferSize];
      int count;
      while ((count = input.read(data)) != -1) {
        output.write(data, 0, count);
      }
      output.flush();
    } finally {
      if (output != null) output.close();
      input.close();
    }

    return tempFile.getAbsolutePath();
  }

  /**
   * Takes the text after the last dot, or the whole string when there is no dot, and compares it
   * without case, so 'A.ZIP' maps like 'a.zip'.
   */
  private String getExtension(String filepath) {
    String extension = filepath.substring(filepath.lastIndexOf(".") + 1);
    if(extension.equalsIgnoreCase("zip")) {
      return "zip/application";
    } else if (extension.equalsIgnoreCase("txt")) {
      return "text/plain";
    }
    return "";
  }

  @ReactMethod
  public void getNamesFromTxt(String absUri, Promise promise) {
    try {
      // The URI's path is read as a local file, so this needs a file URI or path such as the one
      // saveFile returns. Utility returns three lists; the first two pass through as strings and
      // the third is parsed to ints, so a non-numeric entry there throws and rejects.
      ArrayList<ArrayList<String>> res = Utility.findWhatsappNames(Utility.getStringChat(new File(Uri.parse(absUri).getPath())));
      WritableArray array = Arguments.createArray();
      WritableArray writableArray0 = Arguments.createArray();
      WritableArray writableArray1 = Arguments.createArray();
      WritableArray writableArray2 = Arguments.createArray();
      for(String r : res.get(0)) {
        writableArray0.pushString(r);
      }
      for(String r : res.get(1)) {
        writableArray1.pushString(r);
      }
      for(String r : res.get(2)) {
        writableArray2.pushInt(Integer.valueOf(r));
      }
      array.pushArray(writableArray0);
      array.pushArray(writableArray1);
      array.pushArray(writableArray2);
      promise.resolve(array);
    } catch (Exception e) {
      promise.reject("getting_string_from_file", e);
    }
  }

  @ReactMethod
  public void getChatsInfo(String stringAbsUriZip, Promise promise) {
    // Only the URI's path is used, so the zip must be a local file such as the copy from saveFile.
    File file = new File(Uri.parse(stringAbsUriZip).getPath());

    String platform;

    // Detection reads entry names only; each reader below reopens the zip itself.
    try {
      platform = getPlatformFromZip(file);
    } catch (IOException e) {
      promise.reject("getChatsInfo_opening_zip_file",e);
      return;
    }

    List<ChatInfos> list = new ArrayList<>();

    // Each token adds chats independently, so an export holding several layouts yields one merged
    // list; any reader failure rejects at once.
    if (platform.contains(MESSAGES_JSON)) {
      try {
        list.addAll(getChatsListFromInstagram(file));
      } catch (Exception e) {
        promise.reject(e);
        return;
      }
    }

    // A MESSENGER layout found next to INSTAGRAM is read under INSTAGRAM_MESSENGER, which becomes
    // the platform stored in those ChatInfos; e.g. 'instagram - messenger' gives
    // INSTAGRAM_MESSENGER and plain 'messenger' keeps MESSENGER.
    if (platform.contains(MESSENGER)) {
      String version = MESSENGER;
      if (platform.contains(INSTAGRAM)) {
        version = INSTAGRAM_MESSENGER;
      }
      try {
        list.addAll(getChatsListFromMessenger(file, version));
      } catch (IOException e) {
        promise.reject(e);
        return;
      }
    }

    if (platform.contains(CROSS_APP)) {

      try {
        list.addAll(getChatsListFromCross(file));
      } catch (IOException e) {
        promise.reject(e);
        return;
      }
    }

    // getPlatformFromZip returns NO_INSTAGRAM_DATA only on its own, so no reader above ran; the
    // rejection message is the newline-separated entry list so the caller can show what the
    // archive holds.
    if(platform.contains(NO_INSTAGRAM_DATA)) {
      try {
        promise.reject(NO_INSTAGRAM_DATA, getEntries(file));
      } catch (IOException e) {
        promise.reject(NO_INSTAGRAM_DATA, "Couldnt find messages.json, fail to extract entries");
      }
      return;
    }

    // A request folder with none of the readable layouts cannot be listed; when it sits next to
    // one of them it is left out and the others proceed.
    if(platform.contains(REQUEST)) {
      if(!(platform.contains(MESSENGER) ||
          platform.contains(MESSAGES_JSON) ||
          platform.contains(CROSS_APP) ||
          platform.contains(INSTAGRAM_MESSENGER)
      )) {
        promise.reject("getChatsInfo_cannot_find_platform", "only_request_folder");
        return;
      }
    }

    // No marker matched at all; the entry listing goes back as the rejection message, or a fixed
    // text if the zip cannot be reopened.
    if(platform.equals("")){
      try {
        promise.reject("getChatsInfo_cannot_find_platform", getEntries(file));
        return;
      } catch (IOException e) {
        promise.reject("getChatsInfo_cannot_find_platform", "Fail to extract entries");
        return;
      }
    }

    // Markers were found but the readers produced nothing, e.g. a messages.json array holding no
    // objects; the platform string is returned as the message.
    if (list.isEmpty()) {
      promise.reject("getChatsInfo_couldnt_create_chats", platform);
      return;
    }

    try {
      WritableMap map = new WritableNativeMap();

      // Resolves {chatsInfoList, platform}; the platform string carries the same tokens that
      // getMedia tests with contains.
      map.putArray("chatsInfoList",Utility.getChatInfosAsWritableArray(list));
      map.putString("platform", platform);

      promise.resolve(map);
    } catch (JSONException e) {
      promise.reject("getChatsInfo_writing_json_array", e);
    }
  }

  /**
   * Builds one line per entry name, in the order ZipFile enumerates them, each ending with a
   * newline; an empty archive gives ''.
   */
  private String getEntries(File file) throws IOException {
    ZipFile zipFile = new ZipFile(file);
    Enumeration<? extends ZipEntry> zEntries = zipFile.entries();

    String stringEntries = "";
    ZipEntry zE;
    while (zEntries.hasMoreElements()) {
      zE = zEntries.nextElement();
      stringEntries = stringEntries.concat(zE.getName() + "\n");
    }
    zipFile.close();

    return stringEntries;
  }

  /**
   * Scans every entry name once and sets a 0/1 flag per layout marker; flags are only set, never
   * cleared, so entry order does not change the result.
   */
  private String getPlatformFromZip(File file) throws IOException {
    ZipFile zipFile;
    try {
       zipFile = new ZipFile(file);
    } catch (IOException e) {
      throw new IOException("getPlatformFromZip_opening_zip_file", e);
    }


    Enumeration<? extends ZipEntry> zEntries = zipFile.entries();

    int instagram = 0;
    int instagram_messages = 0;
    int messenger = 0;
    int cross = 0;
    int requests = 0;
    String zEntryName;
    int counter = 0;

    Log.d("Counter", "start");
    // Patterns are compiled once outside the loop; find matches anywhere in the name, so a root
    // folder such as 'export/messages/inbox/x/message_1.json' still counts.
    Pattern patternMessenger = Pattern.compile("messages/inbox/([^/]*)/message_1");
    Pattern patternCross = Pattern.compile("messages/cross-app-inbox/([^/]*)/message_1");
    Pattern patternRequests = Pattern.compile("messages/message_requests/([^/]*)/message_1");
    while (zEntries.hasMoreElements()) {
       counter++;
       zEntryName = zEntries.nextElement().getName();

      if(messenger == 0 && patternMessenger.matcher(zEntryName).find()) {
        messenger = 1;
      }

      if(cross == 0 && patternCross.matcher(zEntryName).find()) {
        cross = 1;
      }

      if(requests == 0 && patternRequests.matcher(zEntryName).find()) {
        requests = 1;
      }

      // Counts a name containing messages.json but not one containing '_messages.json', e.g.
      // 'a/messages.json' counts and 'a/b_messages.json' does not.
      if(instagram_messages == 0 && zEntryName.contains("messages.json") && !zEntryName.contains("_messages.json")) {
        instagram_messages = 1;
      }

      // The instagram == 0 guard covers only settings.json; profile.json or account_information
      // set the flag on every hit, with the same result since the flag only ever becomes 1.
      if(
          (instagram == 0 && zEntryName.contains("settings.json")) ||
              zEntryName.contains("profile.json") || zEntryName.contains("account_information")
      ) {
        instagram = 1;
      }
    }
    zipFile.close();
    Log.d("Counter", String.valueOf(counter));
    // Tokens are appended in a fixed order and joined by ' - ', e.g. settings.json plus an inbox
    // message_1 file plus messages.json gives 'instagram - messenger - messages_json'.
    String version = "";
    if (instagram != 0) {
      version+= INSTAGRAM;
    }
    if (messenger != 0) {
      if(!version.equals("")) {
        version+= " - ";
      }
      version+= MESSENGER;
    }
    if (cross != 0) {
      if(!version.equals("")) {
        version+= " - ";
      }
      version+= CROSS_APP;
    }
    if (instagram_messages != 0) {
      if(!version.equals("")) {
        version+= " - ";
      }
      version+= MESSAGES_JSON;
    }
    if (requests != 0 ) {
      if(!version.equals("")) {
        version+= " - ";
      }
      version+= REQUEST;
    }
    // Only the INSTAGRAM marker with no message layout maps to NO_INSTAGRAM_DATA; any other token
    // beside it keeps the full string.
    if (version.equals(INSTAGRAM)) {
      return NO_INSTAGRAM_DATA;
    }
    return version;
  }

  /**
   * Same detection as getPlatformFromZip but streamed through the content resolver, so it reads a
   * content URI without a local copy; photo and video entries are skipped by name before any
   * pattern runs, and each pattern is compiled per entry.
   */
  private String newGetPlatformFromZip(Uri stringAbsUriZip) throws IOException{
    ZipInputStream zipfile = new ZipInputStream(new BufferedInputStream(reactContext.getContentResolver().openInputStream(stringAbsUriZip)));

    ZipEntry zEntry;

    int instagram = 0;
    int instagram_messages = 0;
    int messenger = 0;
    int cross = 0;
    int requests = 0;
    String zEntryName;

    int counter = 0;

    Log.d("Counter", "start");
    // getNextEntry reads past the rest of the previous entry, so time grows with the archive's
    // total size, not just its entry count.
    while ((zEntry = zipfile.getNextEntry()) != null) {
      counter++;

      zEntryName = zEntry.getName();

      if(zEntryName.contains("/photos/") || zEntryName.contains("/videos/")) {
        continue;
      }



      if(messenger == 0 && Pattern.compile("messages/inbox/([^/]*)/message_1").matcher(zEntryName).find()) {
        messenger = 1;
      }

     if(cross == 0 && Pattern.compile("messages/cross-app-inbox/([^/]*)/message_1").matcher(zEntryName).find()) {
        cross = 1;
      }

     if(requests == 0 && Pattern.compile("messages/message_requests/([^/]*)/message_1").matcher(zEntryName).find()) {
        requests = 1;
      }

      if(instagram_messages == 0 && zEntryName.contains("messages.json") && !zEntryName.contains("_messages.json")) {
        instagram_messages = 1;
      }

      if(
          (instagram == 0 && zEntryName.contains("settings.json")) ||
          zEntryName.contains("profile.json") || zEntryName.contains("account_information")
      ) {
        instagram = 1;
      }
    }
    zipfile.close();
    Log.d("Counter", String.valueOf(counter));
    String version = "";
    if (instagram != 0) {
      version+= INSTAGRAM;
    }
    if (messenger != 0) {
      if(!version.equals("")) {
        version+= " - ";
      }
      version+= MESSENGER;
    }
    if (cross != 0) {
      if(!version.equals("")) {
        version+= " - ";
      }
      version+= CROSS_APP;
    }
    if (instagram_messages != 0) {
      if(!version.equals("")) {
        version+= " - ";
      }
      version+= MESSAGES_JSON;
    }
    if (requests != 0 ) {
      if(!version.equals("")) {
        version+= " - ";
      }
      version+= REQUEST;
    }
    if (version.equals(INSTAGRAM)) {
      return NO_INSTAGRAM_DATA;
    }
    return version;
  }

  /**
   * Each qualifying messages.json entry is parsed in turn and replaces list, so with several such
   * entries the result comes from the last one enumerated; the zip is closed in finally even when
   * parsing throws.
   */
  private List<ChatInfos> getChatsListFromInstagram(File file) throws Exception {
    ZipFile zipFile;
    try {
      zipFile = new ZipFile(file);
    } catch (IOException e) {
      throw new IOException("getChatsListFromInstagram_opening_zip_file", e);
    }

    Enumeration<? extends ZipEntry> zEntries = zipFile.entries();

    ZipEntry zE;
    List<ChatInfos> list = new ArrayList<>();
    try {
      while (zEntries.hasMoreElements()) {
        zE = zEntries.nextElement();
        if (zE.getName().contains("messages.json") && !zE.getName().contains("_messages.json")) {
          list = readInstagramJsonFromStream(zipFile, zE);
        }
      }
    } finally {
      zipFile.close();
    }
    return list;
  }

  /**
   * Reads the entry twice: getInstagramUsername first picks the owner as the most frequent
   * participant, then this pass builds one ChatInfos per distinct name of other participants. The
   * root must be an array; elements that are not objects are skipped without advancing
   * indexConversation.
   */
  private static List<ChatInfos> readInstagramJsonFromStream(ZipFile zipFile, ZipEntry zE) throws Exception {
    Map<String, String> chatsMap = new HashMap<>();

    List<ChatInfos> chats = new ArrayList<>();

    String myUsername = getInstagramUsername(zipFile, zE);

    if (myUsername == null) {
      throw new Exception("readInstagramJsonFromStream_couldnt_find_username");
    }

    InputStream inputStream;
    try {
      inputStream = zipFile.getInputStream(zE);
    } catch (IOException e) {
      throw new IOException("readInstagramJsonFromStream_open_stream_entry", e);
    }

    // Lenient mode lets the reader accept JSON that strict mode would refuse, such as unquoted
    // names.
    JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
    reader.setLenient(true);
    try {
      reader.beginArray();
      int indexConversation = 0;
      while (reader.hasNext()) {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
          reader.skipValue();
          continue;
        }
        reader.beginObject();
        Set<String> participants = new HashSet<>();
        // Counts conversation elements without reading them; skipValue consumes each whole
        // element.
        int count = 0;
        while (reader.hasNext()) {
          String key = reader.nextName();
          if (key.equals("participants")) {
            reader.beginArray();
            while (reader.hasNext()) {
              participants.add(reader.nextString());
            }
            reader.endArray();
          } else if (key.equals("conversation")) {
            reader.beginArray();
            while (reader.hasNext()) {
              reader.skipValue();
              count++;
            }
            reader.endArray();
          } else {
            reader.skipValue();
          }
        }
        reader.endObject();

        ArrayList<String> participantsArray = new ArrayList<>(participants);

        // The chat name is every participant except the owner joined by ' - ', in HashSet
        // iteration order; a conversation whose only participant is the owner gets the empty name.
        StringBuilder name = new StringBuilder();
        for (String s : participantsArray) {
          if (!s.equals(myUsername)) {
            if (name.toString().isEmpty()) {
              name = new StringBuilder(s);
            } else {
              name.append(" - ").append(s);
            }
          }
        }

        // Conversations with the same name are merged: the id grows by '-index' and counts add up.
        // E.g. conversations 0 (10 messages) and 3 (5 messages) with one name give id '0-3' with
        // 15 messages. chatsMap keeps the newest id so the next lookup finds the renamed entry.
        if (chatsMap.containsKey(name.toString())) {
          String latestId = chatsMap.get(name.toString());
          ChatInfos chatInfos = getChatInfoWithId(chats, latestId);
          if (chatInfos != null) {
            String newId = chatInfos.getId().concat("-" + indexConversation);
            chatInfos.setId(newId);
            chatsMap.put(name.toString(), newId);
            int precedentCount = chatInfos.getNumberOfMessages();
            chatInfos.setNumberOfMessages(precedentCount + count);
          }
        } else {
          // The id is the conversation's position among the object elements of the array, as a
          // string.
          chatsMap.put(name.toString(), String.valueOf(indexConversation));
          ChatInfos chatInfo = new ChatInfos(
              String.valueOf(indexConversation),
              name.toString(),
              participantsArray,
              ChatInfos.JSON,
              count,
              INSTAGRAM,
              null
          );
          chats.add(chatInfo);
        }
        indexConversation++;
      }
      return chats;
    } catch (IOException e) {
      throw new IOException("readInstagramJsonFromStream_reading_file", e);
    } finally {
      reader.close();
    }
  }

  /**
   * Linear search by exact id; null when no chat carries it.
   */
  private static ChatInfos getChatInfoWithId(List<ChatInfos> chats, String latestId) {
    for (ChatInfos chatInfos : chats) {
      if (latestId.equals(chatInfos.getId())) {
        return chatInfos;
      }
    }
    return null;
  }

  /**
   * Tallies how often each username appears across all participants lists and returns the most
   * frequent one; the caller throws when this returns null.
   */
  private static String getInstagramUsername(ZipFile zipFile, ZipEntry zE) throws IOException {
    InputStream inputStream;
    try {
      inputStream = zipFile.getInputStream(zE);
    } catch (IOException e) {
      throw new IOException("getInstagramUsername_open_stream_entry",e);
    }

    JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
    reader.setLenient(true);
    Map<String, Integer> data = new HashMap<>();
    try {
      reader.beginArray();
      while (reader.hasNext()) {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
          reader.skipValue();
          continue;
        }
        reader.beginObject();
        while (reader.hasNext()) {
          String key = reader.nextName();
          if (key.equals("participants")) {
            reader.beginArray();
            while (reader.hasNext()) {
              String username = reader.nextString();
              Integer value = data.get(username);
              if (value == null) {
                data.put(username, 1);
              } else {
                data.put(username, value + 1);
              }
            }
            reader.endArray();
          } else {
            reader.skipValue();
          }
        }
        reader.endObject();
      }
    } catch (IOException e) {
      throw new IOException("getInstagramUsername_reading_file", e);
    } finally {
      reader.close();
    }

    String mostAppearedUsername = null;
    int max = 0;
    for (String key : data.keySet()) {
      Integer value = data.get(key);
      if (value != null) {
        // With >= and max starting at 0, any key is accepted, so the result is null only for an
        // empty map; on a tie the key iterated later in the HashMap wins, and that order is not
        // fixed.
        if (value >= max) {
          max = value;
          mostAppearedUsername = key;
        }
      }
    }
    return mostAppearedUsername;
  }

  /**
   * Collects one ChatInfos per conversation folder under messages/inbox. A conversation split over
   * message_1, message_2 and so on gives several entries with the same id, and their counts are
   * summed into the first one stored.
   */
  private Set<ChatInfos> getChatsListFromMessenger(File file, String platformFromZip) throws IOException {
    ZipFile zipFile;
    try {
      zipFile = new ZipFile(file);
    } catch (IOException e) {
      throw new IOException("getChatsListFromMessenger_opening_zip_file", e);
    }
    Map<String, ChatInfos> chatInfosMap = new HashMap<>();
    Map<String, ChatInfos> chatInfosMapBigChats = new HashMap<>();

    Pattern patternRegex = Pattern.compile("messages/inbox/([^/]*)/message_");
    Matcher matcherRegex;
    Enumeration<? extends ZipEntry> zEntries = zipFile.entries();

    ZipEntry zE;
    String fileName;
    ChatInfos chatInfos;
    ChatInfos chatInfosFromMap;
    String fileExtension;
    try {
      while (zEntries.hasMoreElements()) {
        zE = zEntries.nextElement();
        fileName = zE.getName();
        matcherRegex = patternRegex.matcher(zE.getName());
        if (matcherRegex.find()) {
          // The extension is the text after the last dot and picks the JSON or HTML reader; any
          // other extension on a matched entry throws and aborts the whole listing.
          fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
          chatInfos = getChatInfoFromEntryWithExtension(zipFile, zE, fileExtension, platformFromZip);
          if (chatInfos != null) {
            chatInfosFromMap = chatInfosMap.get(chatInfos.getId());
            if (chatInfosFromMap != null) {
              chatInfosFromMap.setNumberOfMessages(chatInfosFromMap.getNumberOfMessages() + chatInfos.getNumberOfMessages());
            } else {
              chatInfosMap.put(chatInfos.getId(), chatInfos);
              // The over-50 test uses the count of the first file read for that id, before later
              // files are added; both maps hold the same object, so later sums still show in the
              // returned chat.
              if (chatInfos.getNumberOfMessages() > 50) {
                chatInfosMapBigChats.put(chatInfos.getId(), chatInfos);
              }
            }
          }
        }
      }
    } finally {
      zipFile.close();
    }
    // When any chat qualifies as big, only those are returned and smaller ones are dropped;
    // otherwise all chats are returned.
    if (chatInfosMapBigChats.isEmpty()) {
      return new HashSet<>(chatInfosMap.values());
    }
    return new HashSet<>(chatInfosMapBigChats.values());
  }

  /**
   * Same merge and over-50 filtering as getChatsListFromMessenger, for folders under
   * messages/cross-app-inbox, tagged CROSS_APP so getIdChat looks under that folder.
   */
  private Set<ChatInfos> getChatsListFromCross(File file) throws IOException {
    ZipFile zipFile;
    try {
      zipFile = new ZipFile(file);
    } catch (IOException e) {
      throw new IOException("getChatsListFromCross_opening_zip_file", e);
    }
    Map<String, ChatInfos> chatInfosMap = new HashMap<>();
    Map<String, ChatInfos> chatInfosMapBigChats = new HashMap<>();

    Pattern patternRegex = Pattern.compile("messages/cross-app-inbox/([^/]*)/message_");
    Matcher matcherRegex;
    Enumeration<? extends ZipEntry> zEntries = zipFile.entries();

    ZipEntry zE;
    String fileName;
    ChatInfos chatInfos;
    ChatInfos chatInfosFromMap;
    String fileExtension;
    try {
      while (zEntries.hasMoreElements()) {
        zE = zEntries.nextElement();
        fileName = zE.getName();
        matcherRegex = patternRegex.matcher(zE.getName());
        if (matcherRegex.find()) {
          fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
          chatInfos = getChatInfoFromEntryWithExtension(zipFile, zE, fileExtension, CROSS_APP);
          if (chatInfos != null) {
            chatInfosFromMap = chatInfosMap.get(chatInfos.getId());
            if (chatInfosFromMap != null) {
              chatInfosFromMap.setNumberOfMessages(chatInfosFromMap.getNumberOfMessages() + chatInfos.getNumberOfMessages());
            } else {
              chatInfosMap.put(chatInfos.getId(), chatInfos);
              if (chatInfos.getNumberOfMessages() > 50) {
                chatInfosMapBigChats.put(chatInfos.getId(), chatInfos);
              }
            }
          }
        }
      }
    } finally {
      zipFile.close();
    }
    if (chatInfosMapBigChats.isEmpty()) {
      return new HashSet<>(chatInfosMap.values());
    }
    return new HashSet<>(chatInfosMapBigChats.values());
  }

  /**
   * Dispatches on the extension compared with ChatInfos.JSON and ChatInfos.HTML; the match is
   * exact and case-sensitive.
   */
  private static ChatInfos getChatInfoFromEntryWithExtension(ZipFile zipFile, ZipEntry zE, String fileExtension, String versionFromZip) throws IOException {
    if (fileExtension.equals(ChatInfos.JSON)) {
      return getChatInfoFromJson(zipFile, zE, versionFromZip);
    } else if (fileExtension.equals(ChatInfos.HTML)) {
      return getChatInfoFromHtml(zipFile, zE, versionFromZip);
    } else {
      throw new IOException("getChatInfoFromEntryWithExtension_file_extension_unknown");
    }
  }

  /**
   * Class attribute values of the HTML export's divs; two username classes exist, and
   * getChatInfoFromHtml records which one matched as 0 or 1.
   */
  public interface myDiv {
    String usernameRegexVersion0 = "_3-96 _2pio _2lek _2lel";
    String usernameRegexVersion1 = "_3-95 _2pim _2lek _2lel";
    String titleRegex = "_3b0d";
  }

  /**
   * readJsonFromStream leaves the type null, so it is filled here.
   */
  private static ChatInfos getChatInfoFromJson(ZipFile zipFile, ZipEntry zE, String versionFromZip) throws IOException {
    ChatInfos chatInfos = readJsonFromStream(zipFile, zE, versionFromZip);
    chatInfos.setType(ChatInfos.JSON);
    return chatInfos;
  }

  /**
   * Expects one JSON object per message file with title, participants and messages keys in any
   * order; unknown keys are skipped. The reader is strict here, unlike the lenient one used for
   * messages.json.
   */
  private static ChatInfos readJsonFromStream(ZipFile zipFile, ZipEntry zE, String platform) throws IOException {
    InputStream inputStream;
    try {
      inputStream = zipFile.getInputStream(zE);
    } catch (IOException e) {
      throw new IOException("readJsonFromStream_open_stream_entry", e);
    }

    JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
    Set<String> participants = new HashSet<>();
    String title = null;

    int numberOfMessages = 0;

    try {
      reader.beginObject();
      while (reader.hasNext()) {
        String key = reader.nextName();
        switch (key) {
          case "title":
            title = reader.nextString();
            break;
          case "participants":
            reader.beginArray();
            while (reader.hasNext()) {
              // Only a first key called name is read; endObject then expects the object to be
              // finished, so each participant object is assumed to hold just its name.
              reader.beginObject();
              if (reader.nextName().equals("name")) {
                participants.add(reader.nextString());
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
    } catch (IOException e) {
        throw new IOException("readJsonFromStream_reading_file", e);
    } finally {
      reader.close();
    }

    // The id is the conversation folder name from getIdChat; the type stays null for
    // getChatInfoFromJson to set.
    return new ChatInfos(
        getIdChat(zE, platform),
        title,
        new ArrayList<>(participants),
        null,
        numberOfMessages,
        platform,
        null
    );
  }

  /**
   * Reads the HTML in 512-byte pieces without loading it whole. For each piece it retries the
   * title until one is found, detects once which username class the file uses, adds the usernames
   * found to participants and counts username divs as messages.
   */
  private static ChatInfos getChatInfoFromHtml(ZipFile zipFile, ZipEntry zE, String platform) throws IOException {
    InputStream inputStream;

    String id = getIdChat(zE, platform);

    String name = null;
    String tail = "";
    Set<String> participants = new HashSet<>();
    int count = 0;
    int whichUsernameRegex = -1;

    ByteArrayOutputStream chunkBytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[512];
    int bytesRead;

    //get stream
    try {
      inputStream = zipFile.getInputStream(zE);
    } catch (IOException e) {
      throw new IOException("getChatInfoFromHtml_open_stream_entry", e);
    }

    //get file content
    try {
      while((bytesRead = inputStream.read(buffer)) != -1) {

        chunkBytes.write(buffer, 0, bytesRead);
        // chunkBytes is reset after each read, so chunk holds only the latest piece; tail carries
        // the previous piece's last 55 characters so a div split across two reads is still
        // matched.
        String chunk = new String(chunkBytes.toByteArray());
        if (name == null || name.equals("")) {
          name = getTitleFromHtml(tail + chunk);
        }
        // The version 1 class is tried first; until either class is seen, whichUsernameRegex stays
        // -1 and the counting pattern below uses the version 1 class.
        if (whichUsernameRegex == -1) {
          Pattern pattern = Pattern.compile("\\<div class=\"" + myDiv.usernameRegexVersion1 + "\\\"\\>(.*?)\\<\\/div\\>");
          if (pattern.matcher(tail + chunk).find()) {
            whichUsernameRegex = 1;
          } else {
            pattern = Pattern.compile("\\<div class=\"" + myDiv.usernameRegexVersion0 + "\\\"\\>(.*?)\\<\\/div\\>");
            if (pattern.matcher(tail + chunk).find()) {
              whichUsernameRegex = 0;
            }
          }
        }
        Set<String> usernames = Import.getUsernameSetFromHtml(tail + chunk, whichUsernameRegex);
        // Each username div marks one message, so every match of the chosen class counts, not the
        // distinct names. A match that ends in the previous tail was counted with that chunk.
        Matcher divs = Pattern.compile("\\<div class=\"" + (whichUsernameRegex == 0 ? myDiv.usernameRegexVersion0 : myDiv.usernameRegexVersion1) + "\\\"\\>(.*?)\\<\\/div\\>").matcher(tail + chunk);
        while (divs.find()) {
          // tail sits at the start of tail + chunk, so a match ending within it lies wholly in the
          // previous piece. E.g. with a 55-character tail, a div ending at index 40 was already
          // counted, while one from 50 to 80 is new.
          if (divs.end() > tail.length()) count++;
        }
        participants.addAll(usernames);
        usernames.clear();
        chunkBytes.reset();
        // keep the tail of this chunk so matches split across chunks are still found
        int substringIndex = chunk.length() - 55;
        // For a chunk of 30 characters the index is negative and the whole chunk is kept.
        tail = chunk.substring(substringIndex > 0 ? substringIndex : 0);
      }
    } catch (IOException e) {
      throw new IOException("getChatInfoFromHtml_reading_file", e);
    } finally {
      inputStream.close();
    }

    // whichUsernameRegex is stored on the chat as 0 or 1, or -1 when neither class appeared.
    return new ChatInfos(
        id,
        name,
        new ArrayList<>(participants),
        ChatInfos.HTML,
        count,
        platform,
        whichUsernameRegex
    );
  }

  /**
   * Returns the inner text of the first title div, or '' when there is none, which makes the
   * caller try again on the next piece.
   */
  private static String getTitleFromHtml(String s) {
    List<String> matchList = new ArrayList<>();
    Pattern pattern = Pattern.compile("\\<div class=\"" + myDiv.titleRegex +"\\\"\\>(.*?)\\<\\/div\\>");
    Matcher matcher = pattern.matcher(s);
    while (matcher.find()) {
      matchList.add(matcher.group(1));
    }
    return matchList.size() > 0 ? matchList.get(0) : "";
  }

  /**
   * Takes the folder name between the inbox folder and message_, e.g.
   * 'messages/inbox/chat42/message_1.json' gives 'chat42'. CROSS_APP looks under cross-app-inbox
   * and every other platform under inbox; a name with no match makes ids.get(0) throw
   * IndexOutOfBoundsException.
   */
  public static String getIdChat(ZipEntry zE, String platform) {
    Pattern pattern = Pattern.compile("messages/" + (platform.equals(CROSS_APP) ? "cross-app-inbox" : "inbox") + "/([^/]*)/message_");
    Matcher matcher = pattern.matcher(zE.getName());
    List<String> ids = new ArrayList<>();
    while (matcher.find()) {
      ids.add(matcher.group(1));
    }
    return ids.get(0);
  }

  /**
   * Runs Utility.saveFile on a new thread and resolves with the list of paths it returns; an
   * IOException becomes a rejection.
   */
  @ReactMethod
  public void saveChatSelected(String absUriZip, String coupleUid, String id, String type, String commandJson, String versionZip, Promise promise) {
    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {
        File file = new File(Uri.parse(absUriZip).getPath());

        ArrayList<String> paths;

        try {
          paths = Utility.saveFile(file, coupleUid, id, type, versionZip, reactContext);
        } catch (IOException e) {
          promise.reject("saveChatSelected_saving_file", e);
          return;
        }
        WritableArray array = new WritableNativeArray();
        for (String s : paths) {
          array.pushString(s);
        }
        promise.resolve(array);
      }
    });

    thread.start();
  }

  /**
   * Runs on the calling thread: reads the text chat, converts it with Utility, and writes
   * chat-android-<idChat>.json to the files dir, resolving its file URI. Each step rejects with
   * its own code.
   */
  @ReactMethod
  public void saveJsonFileFromTxt(String absUriTxt, String idChat, Promise promise) {
    File fileTxt = new File(Uri.parse(absUriTxt).getPath());
    String stringChat;
    try {
      stringChat = Utility.getStringChat(fileTxt);
    } catch (IOException e) {
      promise.reject("saveJsonFileFromTxt_getting_string_chat", e);
      return;
    }

    String json;
    try {
      json = Utility.createJsonContent(stringChat);
    } catch (JSONException e) {
      promise.reject("saveJsonFileFromTxt_creating_json_content", e);
      return;
    }

    File fileJson = new File(reactContext.getFilesDir(), "chat-android-" + idChat + ".json");
    try {
      // idChat becomes part of the file name, so one like '../x' would place the file outside the
      // files dir; the canonical-path check rejects such ids before anything is written.
      if (!isInsideFolder(reactContext.getFilesDir(), fileJson)) {
        promise.reject("saveJsonFileFromTxt_creating_json_file", "Invalid chat id");
        return;
      }
    } catch (IOException e) {
      promise.reject("saveJsonFileFromTxt_creating_json_file", e);
      return;
    }
    try {
      Utility.createJsonFile(json, fileJson);
    } catch (Exception e) {
      promise.reject("saveJsonFileFromTxt_creating_json_file", e);
      return;
    }

    promise.resolve(Uri.fromFile(fileJson).toString());
  }

  /**
   * Compares canonical paths, which resolve '..' and symbolic links. Appending the separator stops
   * a sibling such as '/data/files2/a' from passing as inside '/data/files'.
   */
  private static boolean isInsideFolder(File folder, File file) throws IOException {
    String base = folder.getCanonicalPath();
    String target = file.getCanonicalPath();
    return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
  }

  /**
   * Reads the file at the plain path given, not a URI, on a new thread and resolves with its text.
   */
  @ReactMethod
  public void getStringFromFile(String path, Promise promise) {
    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          promise.resolve(Utility.getStringChat(new File(path)));
        } catch (Exception e) {
          promise.reject(e);
        }
      }
    });
    thread.start();
  }

  /**
   * Saves the chosen chat's files under a timestamp as the id, then packs them into a new temp zip
   * in the cache dir and resolves its absolute path; the version passed to saveFile is MESSENGER.
   */
  @ReactMethod
  public void getMessengerChat(String stringAbsUriZip, String id, String type, Promise promise) {
    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {
        File file = new File(Uri.parse(stringAbsUriZip).getPath());
        try {
          List<String> list = Utility.saveFile(file, String.valueOf(Calendar.getInstance().getTimeInMillis()), id, type, MESSENGER, reactContext);
          File dirAppContext = reactContext.getCacheDir();
          File extractedZipFile = File.createTempFile("extracted_zip_"+Calendar.getInstance().getTimeInMillis(), ".zip", dirAppContext);

          ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(extractedZipFile));

          try {
            for(String path : list) {
              // Paths come back as file URIs, so the prefix is stripped to get a plain path.
              // Entries use only the file name, so two paths with the same name give a duplicate
              // entry, which ZipOutputStream refuses with a ZipException caught below.
              File oldFile = new File(path.replace("file://",""));
              zos.putNextEntry(new ZipEntry(oldFile.getName()));

              // The whole file is read into memory, with its length cast to int.
              byte[] bytes = new byte[(int) oldFile.length()];

              try (DataInputStream in = new DataInputStream(new FileInputStream(oldFile))) {
                in.readFully(bytes);
              }

              zos.write(bytes, 0, bytes.length);
              zos.closeEntry();
            }
          } finally {
            zos.close();
          }

          promise.resolve(extractedZipFile.getAbsolutePath());
        } catch (IOException e) {
          promise.reject("saveChatSelected_saving_file", e);
        }
      }
    });
    thread.start();
  }


  /**
   * MESSAGES_JSON is tested first, so a combined version such as 'instagram - messenger -
   * messages_json' goes to DownloadFilesTask; otherwise MESSENGER or CROSS_APP extract from the
   * zip with ExtractFilesTask. Both tasks receive the promise; this method itself rejects only on
   * setup errors or an unknown version.
   */
  @ReactMethod
  public void getMedia(String stringAbsUriZip, String version, ReadableArray messagesSelected, Promise promise) {

    try {
      List<Message> messageList = Utility.getMessagesFromReadableArray(messagesSelected);

      createFolder();
      if(version.contains(MESSAGES_JSON)) {
        DownloadFilesTask process = new DownloadFilesTask(messageList, promise);
        process.execute();
      } else if (version.contains(MESSENGER) || version.contains(CROSS_APP)) {
        File file = new File(reactContext.getFilesDir(), "import_file.zip");
        // A null URI falls back to the copy saveFile made under the fixed name.
        File src = stringAbsUriZip != null ? new File(Uri.parse(stringAbsUriZip).getPath()) : file;

        // The open ZipFile is handed to the task and is not closed here.
        ZipFile zipFile = new ZipFile(src);

        ExtractFilesTask task = new ExtractFilesTask(messageList, zipFile, promise);
        task.execute();
      } else {
        promise.reject(new Exception("Cannot find the platform"));
      }
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  /**
   * Creates the media folder in external storage before media is fetched; mkdirs also creates any
   * missing parent folders.
   */
  private void createFolder() {
    File folder = new File(Environment.getExternalStorageDirectory(),
        "TextVibes");
    if (!folder.exists()) {
      folder.mkdirs();
    }
  }
}
