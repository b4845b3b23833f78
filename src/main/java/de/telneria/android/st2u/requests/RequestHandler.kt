/*
 * Defines the contract for handlers of a command-response exchange: handle answers a request with
 * a Single of a Response. A Success also names the state and handler for the next request, while a
 * Failure carries only error bytes. The companion holds one-byte error codes and two-byte command
 * codes.
 */
package de.telneria.android.st2u.requests

import de.telneria.android.st2u.ScramState
import io.reactivex.rxjava3.core.Single

abstract class RequestHandler {

    /**
     * Handlers that keep processing the same kind of request pass currentHandler back as the next
     * handler.
     */
    abstract fun handle(
        currentHandler: RequestHandler,
        currentState: ScramState,
        request: ByteArray
    ): Single<Response>

    sealed class Response(open val data: ByteArray) {

        data class Success(
            override val data: ByteArray,
            val nextState: ScramState,
            val nextHandler: RequestHandler
        ): Response(data)

        data class Failure(
            override val data: ByteArray
        ): Response(data)
    }

    companion object {
        /**
         * Length of the random value in the PRand answer and of the secure channel's IV.
         */
        const val AES_BLOCK_SIZE = 16

        val RESPONSE_ERROR_DEFAULT: ByteArray = byteArrayOf(0x01)
        val RESPONSE_ERROR_NO_NETWORK: ByteArray = byteArrayOf(0x02) // no network
        val RESPONSE_ERROR_NETWORK_TIMEOUT: ByteArray = byteArrayOf(0x03) // network timeout
        val RESPONSE_ERROR_ACCESS_DENIED: ByteArray = byteArrayOf(0x04)

        val CMD_PRAND_GENERATION: ByteArray = byteArrayOf(0x00, 0x30)
        val CMD_2FA_CHECK_REQUEST: ByteArray = byteArrayOf(0x00, 0x32)
        val CMD_DEVICE_UNLOCK_REQUEST: ByteArray = byteArrayOf(0x00, 0x33)
        val CMD_ONLINE_CERT_FETCH: ByteArray = byteArrayOf(0x00, 0x34)
        val CMD_OFFLINE_CERT_FETCH: ByteArray = byteArrayOf(0x00, 0x35)
    }
}
