package com.galletec.deary.importModule.utils;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class FileManager {

    public static void downloadFile(Message message, ArrayList<String> errors) {
        InputStream input = null;
        OutputStream output = null;
        try {
            // A malformed or non-URL storage string throws here and ends in the catch below.
            URL url = new URL(message.getUriStorage());
            URLConnection connection = url.openConnection();
            // Each timeout is 5 seconds; the read timeout applies to each blocking read, not to
            // the whole download.
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.connect();

            input = new BufferedInputStream(connection.getInputStream(), 8192);

            // Output stream
            String fileName = message.getFileName(true);
            // An empty name from getFileName(true) means no usable file name, so nothing is
            // written.
            if(!fileName.equals("")) {
                File file = new File(Environment.getExternalStorageDirectory().toString() + "/TextVibes/" + fileName);
                output = new FileOutputStream(file);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // total sums the bytes actually read, so size is the real downloaded length and
                // not a header value.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();

                // Rewriting uriStorage here is what lets setType read the extension of the saved
                // file.
                message.setUriLocal("file://" + file.getAbsolutePath());
                message.setUriStorage("file://" + file.getAbsolutePath());
                message.setSize(total);
                setType(message);
            } else {
                errors.add("Cannot find type from string " + message.getUriStorage());
                // Type 3 is the same value setType treats as still to be resolved.
                message.setType(3);
            }
        } catch (Exception e) {
            // Catches every Exception, so timeouts and storage errors also end up as entries in
            // errors.
            errors.add(e.getMessage());
            message.setType(3);
        } finally {
            // Both streams are closed again here. On success they are already closed; on failure
            // this releases whatever was opened.
            closeQuietly(input);
            closeQuietly(output);
        }

    }

    // Only messages still of type 3 get a type derived from their file extension.
    private static void setType(Message message) {
        if(message.getType() == 3) {
            String extension = message.getUriStorage().substring(message.getUriStorage().lastIndexOf("."));
            // An extension not listed leaves the type unchanged.
            switch (extension) {
                case ".opus":
                case ".aiff":
                case ".mp3":
                case ".wav":
                    message.setType(2);
                    break;
                case ".gif":
                    message.setType(6);
                    break;
                case ".png":
                case ".jpg":
                case ".jpeg":
                case ".webp":
                    message.setType(1);
                    break;
                case ".mp4":
                    message.setType(4);
                    break;
                case ".txt":
                case ".pdf":
                case ".zip":
                case ".doc":
                case ".docx":
                case ".xls":
                case ".xlsx":
                case ".ppt":
                case ".pptx":
                    message.setType(5);
                    break;
            }
        }
    }

    public static void extractFile(Message message, ZipFile zipFile, ArrayList<String> errors) {
        InputStream input = null;
        OutputStream output = null;
        try {
            // Unlike downloadFile, this asks getFileName with false.
            String fileName = message.getFileName(false);
            if (!fileName.equals("")) {
                // The untouched storage URI is used as the entry name inside the zip; a name that
                // does not match any entry gives null.
                ZipEntry entry = zipFile.getEntry(message.getUriStorage());
                if (entry != null) {
                    // Contains the file data
                    input = zipFile.getInputStream(entry);
                    //File
                    File file = new File(Environment.getExternalStorageDirectory().toString() + "/TextVibes/" + fileName);
                    output = new FileOutputStream(file);

                    // This copy uses an 8 KB buffer, where downloadFile uses 1 KB.
                    byte data[] = new byte[8192];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        output.write(data, 0, count);
                    }
                    output.flush();
                    output.close();
                    input.close();

                    message.setUriLocal("file://" + file.getAbsolutePath());
                    message.setUriStorage("file://" + file.getAbsolutePath());
                    message.setSize(total);
                    setType(message);
                } else {
                    errors.add("ZipEntry null in " + message.getUriStorage());
                    message.setType(3);
                }
            } else {
                errors.add("Cannot find type from string " + message.getUriStorage());
                message.setType(3);
            }
        } catch (IOException e) {
            errors.add(e.getMessage());
            message.setType(3);
        } finally {
            closeQuietly(input);
            closeQuietly(output);
        }
    }

    // Releases a stream that a failed copy left open; closing one already closed does nothing.
    private static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) stream.close();
        } catch (IOException ignored) {
        }
    }


}
