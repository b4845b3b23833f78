package app.fileio;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Whole-file reads and writes. The text methods hold lockObject's monitor while they work when one
 * is given.
 */
public final class FileIo {
    private FileIo() {
    }

    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static void writeBytes(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data);
    }

    /**
     * Refuses a file longer than maxBytes with an IOException.
     */
    public static String readText(File file, Charset charset, int maxBytes, Object lockObject) throws IOException {
        synchronized (lockObject != null ? lockObject : new Object()) {
            if (file.length() > maxBytes) {
                throw new IOException(file + " is longer than " + maxBytes + " bytes");
            }
            return new String(readBytes(file), charset);
        }
    }

    /**
     * Appends when flags holds Context.MODE_APPEND and replaces the file otherwise.
     */
    public static void writeText(File file, String content, Charset charset, int flags, Object lockObject)
            throws IOException {
        synchronized (lockObject != null ? lockObject : new Object()) {
            try (OutputStream out = new FileOutputStream(file, (flags & Context.MODE_APPEND) != 0)) {
                out.write(content.getBytes(charset));
            }
        }
    }
}
