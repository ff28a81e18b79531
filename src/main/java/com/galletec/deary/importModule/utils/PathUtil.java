package com.galletec.deary.importModule.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Turns a file or content URI into an absolute path on the device.
 */
public class PathUtil {
    private static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";

    /**
     * A file URI gives its path; a primary external-storage document ("primary:<relative path>")
     * gives that path under the external storage directory; any other content URI gives its
     * provider's "_data" column. Returns null when none of these gives a path.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if (EXTERNAL_STORAGE_DOCUMENTS.equals(uri.getAuthority())) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        }
        return getDataColumn(context, uri);
    }

    private static String getDataColumn(Context context, Uri uri) {
        String column = "_data";
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int index = cursor.getColumnIndex(column);
            return cursor.moveToFirst() && index >= 0 ? cursor.getString(index) : null;
        } finally {
            cursor.close();
        }
    }
}
