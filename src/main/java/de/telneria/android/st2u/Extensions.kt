/*
 * Byte-array helpers for prefix matching, range extraction, big-endian int reads and hex
 * conversion in both directions, plus random byte generation from one shared SecureRandom.
 */
package de.telneria.android.st2u

import java.nio.ByteBuffer
import java.security.SecureRandom

val RANDOM = SecureRandom()

fun ByteArray.startsWith(other: ByteArray): Boolean {
    // zip stops at the shorter array, so the size check is what makes sure every byte of other is
    // compared; an empty other returns true.
    return other.size <= this.size && (this zip other).all { (a, b) -> a == b }
}

// range.last is treated as exclusive here
fun ByteArray.extractByteArray(range: IntRange): ByteArray {
    return this.copyOfRange(range.first, range.last)
}

// range.last is treated as inclusive here
fun ByteArray.extractInt(range: IntRange): Int {
    // ByteBuffer reads big-endian, so range 0..3 turns bytes 00 00 01 02 into 258.
    return ByteBuffer.wrap(this, range.first, range.last - range.first + 1).int
}

fun String.toByteArray(): ByteArray {
    // Each two-character chunk is parsed as base 16, so "ff" gives 255, which is stored as byte
    // -1.
    return this.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}

fun SecureRandom.nextBytes(sz: Int): ByteArray {
    val data = ByteArray(sz)
    this.nextBytes(data)
    return data
}

fun ByteArray.toHexString(): String {
    return joinToString("") { "%02x".format(it) }
}
