/*
 * Keeps the two print options, SelectFirst and AutoClose, in static fields and saves them as a
 * one-object JSON array in jsonpdf.json in the app files directory. getJson loads the file, or
 * creates it with both options false.
 */
package com.obverel.pdfprinter;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class options {
    /**
     * Both options default to false until getJson or a page setter changes them.
     */
    public static boolean SelectFirst;
    public static boolean AutoClose;

    public static void getJson(Context _context) throws IOException {
        File file = new File(_context.getFilesDir(), "jsonpdf.json");
        if (file.exists()) {
            InputStream fis = new FileInputStream(file);
            try {
                JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
                // Expects exactly one object inside an array, the same shape setJson writes.
                reader.beginArray();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("SelectFirst")) {
                        SelectFirst = reader.nextBoolean();
                    } else if (name.equals("AutoClose")) {
                        AutoClose = reader.nextBoolean();
                    }
                }
                reader.endObject();
                reader.endArray();
            } finally {
                fis.close();
            }
        } else {
            setJson(_context, "SelectFirst", false, "AutoClose", false);
        }
    }

    /**
     * Overwrites the whole file with the two given name and value pairs, so callers must pass both
     * options every time.
     */
    public static void setJson(Context _context, String _opt1, boolean _con1, String _opt2, boolean _con2) throws IOException {
        File file = new File(_context.getFilesDir(), "jsonpdf.json");
        OutputStream fos = new FileOutputStream(file);
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
        writer.setIndent("  ");
        writer.beginArray();
        writer.beginObject();
        writer.name(_opt1).value(_con1);
        writer.name(_opt2).value(_con2);
        writer.endObject();
        writer.endArray();
        writer.close();
        fos.close();
    }
}
