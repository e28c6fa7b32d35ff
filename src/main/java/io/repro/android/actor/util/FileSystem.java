package io.repro.android.actor.util;

import java.io.File;

public class FileSystem {
    /**
     * True when the folder exists afterwards.
     */
    public static boolean mkdir(File directory) {
        return directory.mkdirs() || directory.isDirectory();
    }

    /**
     * Deletes a file, or a folder with all it holds; true on success.
     */
    public static boolean remove(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                remove(child);
            }
        }
        return file.delete();
    }
}
