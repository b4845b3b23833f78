/*
 * Handles the opening command of the exchange: the request must start with the PRand command, and
 * then a local login is looked up, optionally by an organisation id carried in the request. On
 * success it builds a 24-byte answer (2 + 2 + 4 + 16) of client id, SDK version, login id and a
 * fresh random block. It then hands over to SessionKeyGenerationHandler with a state copy that
 * holds the login and the random value. A wrong prefix reports UNEXPECTED_COMMAND, and any later
 * failure reports LOCAL_LOGIN_MISSING; both return the default error.
 */
package de.telneria.android.st2u.requests

import de.telneria.android.st2u.Login
import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import de.telneria.android.st2u.extractInt
import de.telneria.android.st2u.startsWith
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import java.nio.ByteBuffer

class PRandGenerationHandler: RequestHandler() {

    private companion object {
        const val CLIENT_ID_BYTE_SIZE = 2
        const val LOGIN_ID_BYTE_SIZE = 4
        val SDK_VERSION: ByteArray = byteArrayOf(0, 8)
        val SUCCESS_RESPONSE_SIZE = SDK_VERSION.size + CLIENT_ID_BYTE_SIZE + LOGIN_ID_BYTE_SIZE + AES_BLOCK_SIZE
    }

    /**
     * A request equal to the bare command means no organisation id; anything else is read from
     * bytes 2..5 via extractInt.
     */
    private fun extractOrgId(request: ByteArray): Int? =
        if (request.contentEquals(CMD_PRAND_GENERATION))
            null // no organisation id was sent
        else
            request.extractInt(2..5)

    override fun handle(
        currentHandler: RequestHandler,
        currentState: ScramState,
        request: ByteArray
    ): Single<Response> =
        if (!request.startsWith(CMD_PRAND_GENERATION)) {
            currentState.onUnlockComplete(UnlockError.UNEXPECTED_COMMAND)
            Single.just(Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT)))
        } else {
            // defer runs the lookup only on subscription, so an exception from extractOrgId or the
            // fetcher becomes an error that onErrorResumeNext catches.
            Maybe.defer { currentState.localLoginFetcher(extractOrgId(request)) }
                .flatMap { login: Login ->
                    val response = ByteArray(SUCCESS_RESPONSE_SIZE)

                    // Example: client id 0x00012345 gives the buffer 00 01 23 45, and its bytes
                    // 2..3 (23 45) land in response[0..1], so ids above 65535 lose their high
                    // bytes.
                    ByteBuffer.allocate(Int.SIZE_BYTES)
                        .putInt(currentState.clientId)
                        .array()
                        // We only take two smallest bytes of the int id. I doubt we will ever
                        // have more than 65536 integrations
                        .copyInto(response, startIndex = 2, endIndex = 4)

                    SDK_VERSION.copyInto(response, destinationOffset = CLIENT_ID_BYTE_SIZE)

                    ByteBuffer.allocate(Int.SIZE_BYTES)
                        .putInt(login.id)
                        .array()
                        .copyInto(response, destinationOffset = CLIENT_ID_BYTE_SIZE + SDK_VERSION.size)

                    val pRandom = currentState.pRandomGenerator(AES_BLOCK_SIZE).apply {
                        copyInto(
                            response,
                            destinationOffset = CLIENT_ID_BYTE_SIZE + SDK_VERSION.size + LOGIN_ID_BYTE_SIZE
                        )
                    }

                    Maybe.just<Response>(
                        Response.Success(
                            data = ResponseWrapper.success(response),
                            nextHandler = SessionKeyGenerationHandler(),
                            nextState = currentState.copy(
                                login = login,
                                pRand = pRandom
                            )
                        )
                    )
                }
                .toSingle()
                .onErrorResumeNext {
                    // Any error ends here: a request too short for the organisation id, an empty
                    // login lookup (toSingle then fails) or one thrown while building the answer.
                    currentState.onUnlockComplete(UnlockError.LOCAL_LOGIN_MISSING)
                    Single.just(Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT)))
                }

        }

}
