package de.telneria.android.st2u.requests

import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import de.telneria.android.st2u.toByteArray
import io.reactivex.rxjava3.core.Single

/** Handles the SCRAM version exchange.
 *
 * The expected communication looks like this:
 *  1. Reader -> SCRAM Service: [SELECT](CMD_ISO_SELECT) command (the reader selects the App).
 *  2. SCRAM Service -> Reader: [SCRAM_VERSION] is returned.
 */
internal class ScramVersionRequestHandler : RequestHandler() {

    override fun handle(currentHandler: RequestHandler, currentState: ScramState, request: ByteArray): Single<Response> =
        when {
            // Only an exact byte match of the whole SELECT command passes; any other command ends
            // the unlock attempt with UNEXPECTED_COMMAND.
            !request.contentEquals(CMD_ISO_SELECT) -> {
                currentState.onUnlockComplete(UnlockError.UNEXPECTED_COMMAND)
                Single.just(
                    Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT))
                )
            }
            else -> Single.just(
                Response.Success(
                    data = ResponseWrapper.success(SCRAM_VERSION),
                    nextState = currentState,
                    nextHandler = PRandGenerationHandler()
                )
            )
        }

    private companion object {
        val CMD_ISO_SELECT = "00A4040010ADEDE7BC6D81C8938523ED7142EA1FA400".toByteArray()

        /**
         * Sent as the entire success payload; the state is passed on unchanged and PRand
         * generation takes the next request.
         */
        val SCRAM_VERSION = byteArrayOf(0x05)
    }
}
