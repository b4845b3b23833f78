/*
 * Checks the reader's session-key request and derives a 16-byte session key from it. handle
 * rejects a request of the wrong size and needs login and pRand from earlier steps. It then reads
 * the reader id, rRandom and rProof from fixed ranges. When the proof is valid, the state gains
 * readerId and sessionKey, and the next handler is SecureChannelCommunicationHandler.
 */
package de.telneria.android.st2u.requests

import at.favre.lib.crypto.HKDF
import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import de.telneria.android.st2u.extractByteArray
import de.telneria.android.st2u.extractInt
import de.telneria.android.st2u.toByteArray
import io.reactivex.rxjava3.core.Single
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Completes the session key handshake.
 *
 * The expected communication looks like this:
 *  1. Reader -> SCRAM Service: [SESSION_KEY_REQUEST_SIZE] bytes.
 *  2. SCRAM Service: verifies `rProof`, then derives the session key using `rRandom`.
 *  3. SCRAM Service -> Reader: `mac(rRandom)`.
 */
internal class SessionKeyGenerationHandler : RequestHandler() {

    /**
     * This Mac gets its key inside handle and is then reused for the reply, so one instance
     * computes both HMACs.
     */
    private val mac = Mac.getInstance(MAC_ALGO)
    private val hkdf = HKDF.fromHmacSha256()

    override fun handle(currentHandler: RequestHandler, currentState: ScramState, request: ByteArray): Single<Response> =
        when {
            // The fixed ranges below assume exactly this size, so a mismatch ends the unlock with
            // UNEXPECTED_COMMAND before any parsing.
            request.size != SESSION_KEY_REQUEST_SIZE -> {
                currentState.onUnlockComplete(UnlockError.UNEXPECTED_COMMAND)
                Single.just(
                    Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT))
                )
            }
            // Without the login's phone key or the earlier pRand, there is nothing to check the
            // proof against.
            currentState.login == null || currentState.pRand == null -> Single.just(
                Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT))
            )
            else -> Single
                .just(request)
                .map { req ->
                    val readerId = req.extractInt(READER_ID_RANGE)
                    val rRandom = req.extractByteArray(R_RANDOM_RANGE)
                    val rProof = req.extractByteArray(R_PROOF_RANGE)
                    val key = currentState.login.phoneKey.toByteArray()
                    when {
                        // rProof must equal HMAC-SHA256(phoneKey, pRand); otherwise the unlock
                        // ends with READER_PROOF_VALIDATION.
                        !rProof.contentEquals(
                            mac.run {
                                init(SecretKeySpec(key, MAC_ALGO))
                                doFinal(currentState.pRand)
                            }) -> {
                            currentState.onUnlockComplete(UnlockError.READER_PROOF_VALIDATION)
                            Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT))
                        }
                        else -> hkdf
                            .extractAndExpand(
                                currentState.pRand,
                                key,
                                rRandom,
                                16
                            )
                            .let {
                                // Mac.doFinal resets the Mac but keeps its key, so the reply is
                                // HMAC-SHA256(phoneKey, rRandom). The session key above is HKDF
                                // with pRand as salt, the phone key as input and rRandom as info.
                                Response.Success(
                                    data = ResponseWrapper.success(mac.doFinal(rRandom)),
                                    nextState = currentState.copy(
                                        readerId = readerId,
                                        sessionKey = it
                                    ),
                                    nextHandler = SecureChannelCommunicationHandler()
                                )
                            }
                    }
                }
        }

    private companion object {
        const val SESSION_KEY_REQUEST_SIZE = 54
        const val MAC_ALGO = "HmacSHA256"
        /**
         * Each range starts where the previous one ends, running from 2 up to 54, the request
         * size; the first two bytes are not read.
         */
        val READER_ID_RANGE = 2..6
        val R_RANDOM_RANGE = 6..22
        val R_PROOF_RANGE = 22..54
    }
}
