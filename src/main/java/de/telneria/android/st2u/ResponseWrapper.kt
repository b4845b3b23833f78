package de.telneria.android.st2u

object ResponseWrapper {
    private const val SUCCESS: Byte = 0x00
    private const val FAILURE: Byte = 0x01

    // Prefixes the payload with a single status byte
    fun success(payload: ByteArray): ByteArray {
        return byteArrayOf(SUCCESS) + payload
    }

    /**
     * Same framing as success, so the first byte alone tells them apart; an empty payload yields
     * one byte.
     */
    fun failure(payload: ByteArray): ByteArray {
        return byteArrayOf(FAILURE) + payload
    }
}
