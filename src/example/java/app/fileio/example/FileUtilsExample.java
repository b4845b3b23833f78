package app.fileio.example;

import android.content.Context;
import app.fileio.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Example of app.fileio: appends a line to the file named on the command line, then prints the
 * file's extension, its size in bytes and its text.
 */
public final class FileUtilsExample {
    public static void main(String[] args) throws IOException {
        File file = new File(args[0]);
        Object lock = new Object();
        FileUtils.writeText(file, "Written by FileUtilsExample: æøå\n", StandardCharsets.UTF_8, Context.MODE_APPEND, lock);
        System.out.println("extension: \"" + FileUtils.getExtension(file) + "\"");
        System.out.println("bytes: " + FileUtils.readBytes(file).length);
        System.out.println(FileUtils.readText(file, StandardCharsets.UTF_8, 1 << 20, lock));
    }
}
