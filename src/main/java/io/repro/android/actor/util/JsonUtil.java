/*
 * Writes a JSON object to a file as UTF-8 text, replacing its contents; the stream closes even
 * when writing fails.
 */
package io.repro.android.actor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class JsonUtil {
    public static void writeJsonObjectToFile(JSONObject json, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
