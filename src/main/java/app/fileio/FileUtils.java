/*
 * Offers byte and text reading, writing and extension lookup as static methods, each forwarding
 * its arguments unchanged to FileIo or BaseFileUtils and keeping no state.
 */
package app.fileio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Static delegates to {@link FileIo} and {@link BaseFileUtils}.
 */
public final class FileUtils extends BaseFileUtils {
    public static byte[] readBytes(File file) throws IOException {
        return FileIo.readBytes(file);
    }

    public static String readText(File file, Charset charset, int maxBytes, Object lockObject) throws IOException {
        return FileIo.readText(file, charset, maxBytes, lockObject);
    }

    public static void writeBytes(File file, byte[] data) throws IOException {
        FileIo.writeBytes(file, data);
    }

    public static void writeText(File file, String content, Charset charset, int flags, Object lockObject)
            throws IOException {
        FileIo.writeText(file, content, charset, flags, lockObject);
    }

    public static String getExtension(File file) {
        // Declaring this static method hides the identical inherited one, so the base version is
        // named explicitly here.
        return BaseFileUtils.getExtension(file);
    }
}
