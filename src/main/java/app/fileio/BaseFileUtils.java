package app.fileio;

import java.io.File;

/**
 * File-name helpers that FileUtils inherits.
 */
public class BaseFileUtils {
    /**
     * The part of the file's name after its last dot, or an empty string when the name has none.
     */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
