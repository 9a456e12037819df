package com.brinovia.fscmeshlib.sdk.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The families' mesh network JSON files, one per family, stored as NAME.json (upper-cased) in
 * the app's files directory.
 */
public class FamilyFileStore {

    private static File folder(Context context) {
        // All family files live in <files dir>/family.
        File folder = new File(context.getFilesDir(), "family");
        // Created on every access, so callers never meet a missing folder. listFiles can still
        // return null if the folder cannot be read.
        folder.mkdirs();
        return folder;
    }

    private static File file(Context context, String name) {
        // Upper-cased, so names differing only in case share one file, e.g. "Home" and "HOME" both
        // map to HOME.json.
        return new File(folder(context), name.toUpperCase() + ".json");
    }

    /** All stored family files. */
    public static File[] listFiles(Context context) {
        return folder(context).listFiles();
    }

    /** Reads a stored file as text. */
    public static String read(Context context, InputStream inputStream) {
        // The stream passed in is closed here, whatever the outcome.
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            // Decoded as UTF-8; a read error yields empty text instead of an exception.
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return "";
        }
    }

    /** Writes the file of the family named name. */
    public static void write(Context context, String name, byte[] data) {
        // Replaces an existing file; a failure is only logged.
        try (FileOutputStream out = new FileOutputStream(file(context, name))) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Renames a family's file. */
    public static void rename(Context context, String oldName, String newName) {
        // Both names are upper-cased; a failed rename goes unreported.
        file(context, oldName).renameTo(file(context, newName));
    }

    /** Deletes a family's file. */
    public static void delete(Context context, String name) {
        // A missing file is ignored.
        file(context, name).delete();
    }
}
