/*
 * Checks FileUtils' byte and text round trips, the maxBytes limit, append versus replace, and
 * extension parsing, each on files in a temporary folder.
 */
package app.fileio

import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.charset.StandardCharsets.UTF_8

class FileUtilsTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun bytesAndTextRoundTrip() {
        val file = folder.newFile("notes.txt")
        FileUtils.writeBytes(file, byteArrayOf(0, -1, 7))
        assertArrayEquals(byteArrayOf(0, -1, 7), FileUtils.readBytes(file))

        FileUtils.writeText(file, "Grüße, æøå", ISO_8859_1, 0, null)
        // ISO-8859-1 uses one byte per character, so the ten characters make ten bytes, which is
        // exactly the limit readText is given next.
        assertEquals(10, FileUtils.readBytes(file).size)
        assertEquals("Grüße, æøå", FileUtils.readText(file, ISO_8859_1, 10, Any()))
    }

    @Test(expected = IOException::class)
    fun readTextRefusesAFileLongerThanMaxBytes() {
        val file = folder.newFile().apply { writeText("eleven byte") }
        // "eleven byte" is 11 bytes in UTF-8, one over the limit of 10, so readText throws before
        // it reads anything.
        FileUtils.readText(file, UTF_8, 10, null)
    }

    @Test
    fun writeTextAppendsOnlyWithModeAppend() {
        val file = folder.newFile()
        FileUtils.writeText(file, "a", UTF_8, 0, null)
        FileUtils.writeText(file, "b", UTF_8, Context.MODE_APPEND, null)
        assertEquals("ab", file.readText())
        // MODE_PRIVATE is 0 and has no MODE_APPEND bit, so this write replaces the file.
        FileUtils.writeText(file, "c", UTF_8, Context.MODE_PRIVATE, null)
        assertEquals("c", file.readText())
    }

    @Test
    fun extensionIsWhatFollowsTheLastDot() {
        // Only the text after the last dot counts, and a name with no dot gives the empty string.
        assertEquals("gz", FileUtils.getExtension(File("backup.tar.gz")))
        assertEquals("", FileUtils.getExtension(File("README")))
    }
}
