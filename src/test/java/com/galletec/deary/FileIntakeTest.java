/*
 * Checks how ImportModule and Import take in a picked file: resolving URIs to paths, copying zip
 * and text exports into the files folder, finding and reading those copies, sizing a picked file
 * and cleaning up. Provider, registered under the test.files authority, answers with the static
 * type, columns and row that each test sets before a call. registerProvider resets type and row
 * before every test. Results are checked as resolved values or rejection codes through
 * JsSide.call.
 */
package com.galletec.deary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.galletec.deary.importModule.utils.Import;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

public class FileIntakeTest extends JsSide {
    /**
     * Static so that Provider, which Robolectric creates, reads what the test sets; a null type
     * means the provider reports no MIME type.
     */
    static String type;
    static String[] columns;
    static Object[] row;

    /** Serves the files of the cache folder, as a file picker's provider would. */
    public static class Provider extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            return type;
        }

        /**
         * A null row gives no cursor; otherwise one row under the current columns, whatever
         * projection was asked for.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (row == null) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void registerProvider() {
        Robolectric.setupContentProvider(Provider.class, "test.files");
        // columns is left as it was; while row is null, query returns before reading it.
        type = null;
        row = null;
    }

    @Test
    public void getRealUriGivesAbsolutePaths() throws Exception {
        assertEquals("/sdcard/chat.txt", call(p -> module.getRealUri("file:///sdcard/chat.txt", p)).value);
        // primary%3ADownload%2Fchat.zip is the encoded document id primary:Download/chat.zip, so
        // the path is Download/chat.zip under external storage.
        assertEquals(Environment.getExternalStorageDirectory() + "/Download/chat.zip", call(p -> module.getRealUri(
                "content://com.android.externalstorage.documents/document/primary%3ADownload%2Fchat.zip", p)).value);
        columns = new String[]{"_data"};
        row = new Object[]{"/storage/chat.zip"};
        assertEquals("/storage/chat.zip", call(p -> module.getRealUri("content://test.files/chat.zip", p)).value);
        columns = new String[]{OpenableColumns.DISPLAY_NAME};
        // Without a _data column the index is -1, PathUtil finds no path and the module is
        // expected to reject with uri_null.
        assertEquals("uri_null", call(p -> module.getRealUri("content://test.files/chat.zip", p)).code);
    }

    @Test
    public void saveFileCopiesZipAndTextExports() throws Exception {
        byte[] zipBytes = Files.readAllBytes(zip("export.zip", "a.json", "{}").toPath());
        type = "application/zip";
        // The copy is expected at import_file.zip in the files folder, with bytes equal to the
        // picked zip.
        ReadableMap saved = (ReadableMap) call(p -> module.saveFile("content://test.files/export.zip", p)).value;
        File copy = new File(reactContext.getFilesDir(), "import_file.zip");
        assertEquals(copy.getAbsolutePath(), saved.getString("uri"));
        assertEquals("zip", saved.getString("type"));
        assertArrayEquals(zipBytes, Files.readAllBytes(copy.toPath()));

        Files.write(new File(dir, "chat.txt").toPath(), "hi".getBytes());
        type = "text/plain";
        saved = (ReadableMap) call(p -> module.saveFile("content://test.files/chat.txt", p)).value;
        assertEquals("txt", saved.getString("type"));
        assertEquals("hi", new String(Files.readAllBytes(new File(saved.getString("uri")).toPath())));

        type = null;
        // A plain path with no provider type is expected back as given, its type taken from the
        // suffix, upper case included.
        saved = (ReadableMap) call(p -> module.saveFile("/sdcard/export.zip", p)).value;
        assertEquals("/sdcard/export.zip", saved.getString("uri"));
        assertEquals("zip", saved.getString("type"));
        assertEquals("zip", ((ReadableMap) call(p -> module.saveFile("/sdcard/EXPORT.ZIP", p)).value).getString("type"));

        // Import's copy of the same job: a zip is told by the provider's type, or by its suffix in any case.
        Files.write(new File(dir, "42").toPath(), zipBytes);
        Files.write(new File(dir, "EXPORT.ZIP").toPath(), zipBytes);
        for (String[] picked : new String[][]{{"application/zip", "42"}, {null, "EXPORT.ZIP"}}) {
            // Deleting the copy first makes the byte check prove that this call wrote it; file 42
            // has no suffix, so only its type can mark it a zip.
            copy.delete();
            type = picked[0];
            assertEquals("zip", Import.saveFileFromUri("content://test.files/" + picked[1], reactContext));
            assertArrayEquals(zipBytes, Files.readAllBytes(copy.toPath()));
        }

        // Each pair is a MIME type and a name; a text export is expected to need both the
        // text/plain type and the .txt suffix.
        for (String[] rejected : new String[][]{{"text/html", "chat.txt"}, {"application/json", "chat.txt"}, {"text/plain", "chat.json"}}) {
            type = rejected[0];
            assertEquals("extension_not_found", call(p -> module.saveFile("content://test.files/" + rejected[1], p)).code);
        }
    }

    @Test
    public void importCopyIsFoundReadSizedAndCleaned() throws Exception {
        File txt = new File(reactContext.getFilesDir(), "import_file.txt");
        File zip = new File(reactContext.getFilesDir(), "import_file.zip");
        // getFile is expected to answer with the copy's file URI and then its name, here before
        // either copy is written.
        ReadableArray found = (ReadableArray) call(p -> module.getFile("txt", p)).value;
        assertEquals(Uri.fromFile(txt).toString(), found.getString(0));
        assertEquals("import_file.txt", found.getString(1));
        assertEquals(Uri.fromFile(zip).toString(), ((ReadableArray) call(p -> module.getFile("zip", p)).value).getString(0));

        Files.write(txt.toPath(), "héllo\r\nworld\n".getBytes("UTF-8"));
        Files.write(zip.toPath(), new byte[]{1});
        // The text is expected back unchanged, CRLF and the accented letter included.
        assertEquals("héllo\r\nworld\n", call(p -> module.getStringFromFile(txt.getPath(), p)).value);
        assertTrue(call(p -> module.getStringFromFile(new File(dir, "missing.txt").getPath(), p)).rejected());
        // clean is expected to resolve true and delete both copies.
        assertEquals(true, call(p -> module.clean(p)).value);
        assertFalse(txt.exists() || zip.exists());

        columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        row = new Object[]{"My chat.zip", 1234};
        // Expected as the size, the string 1234, then the display name.
        ReadableArray size = (ReadableArray) call(p -> module.getSize("content://test.files/x", p)).value;
        assertEquals("1234", size.getString(0));
        assertEquals("My chat.zip", size.getString(1));
        row = null;
        // With row null the provider's query returns no cursor, and the call is expected to
        // reject.
        assertTrue(call(p -> module.getSize("content://test.files/x", p)).rejected());
    }
}
