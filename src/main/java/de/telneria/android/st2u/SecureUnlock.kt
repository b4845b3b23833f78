/*
 * Routes each command through a chain of request handlers and keeps the current handler and state
 * between calls. handle defers its work, so the SELECT check and the dispatch run when the
 * returned Single is subscribed. A success swaps in the handler and state it carries. A failure,
 * an error or any command that begins with the SELECT bytes puts the chain back at a fresh first
 * handler with the initial state. Callers only ever see the response bytes.
 */
package de.telneria.android.st2u

import android.content.Context
import de.telneria.android.st2u.device.DeviceInfoManager
import de.telneria.android.st2u.device.RemoteCredentialsManager
import de.telneria.android.st2u.device.ResourceProvider
import de.telneria.android.st2u.device.UnlockNotificationsManager
import de.telneria.android.st2u.requests.RequestHandler
import de.telneria.android.st2u.requests.ScramVersionRequestHandler
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single

/**
 * Runs the request exchange: each request goes to the current handler with the current state. A
 * success moves on to its next handler and state; a failure or an error, and a new SELECT, start
 * the exchange over.
 */
class SecureUnlock private constructor(private val initialState: ScramState) : ISecureUnlock {

    /**
     * Every exchange starts with this handler type; reset swaps in a new instance instead of
     * reusing this one.
     */
    private var currentHandler: RequestHandler = ScramVersionRequestHandler()
    private var currentState = initialState

    /**
     * Nothing runs until the Single is subscribed, and each subscription runs the defer block
     * again against the handler and state as they stand at that moment.
     */
    override fun handle(data: ByteArray): Single<ByteArray> =
        Single
            .defer {
                // The check comes before the dispatch, so a SELECT that arrives mid-exchange goes
                // to a fresh first handler, not to the one the earlier exchange left behind.
                if (data.startsWith(CMD_SELECT)) reset()
                currentHandler.handle(currentHandler, currentState, data)
            }
            .doOnSuccess { response ->
                when (response) {
                    is RequestHandler.Response.Success -> {
                        // Handler and state are replaced together, so the next request continues
                        // from exactly where this response left off.
                        currentHandler = response.nextHandler
                        currentState = response.nextState
                    }
                    is RequestHandler.Response.Failure -> reset()
                }
            }
            .doOnError { reset() }
            .map { it.data }

    /**
     * Restores a new first handler and the state built in with.
     */
    private fun reset() {
        currentHandler = ScramVersionRequestHandler()
        currentState = initialState
    }

    companion object {
        /**
         * startsWith makes any request whose first four bytes equal these count as a SELECT,
         * whatever bytes follow.
         */
        private val CMD_SELECT = "00A40400".toByteArray()

        /**
         * login, pRand, readerId and sessionKey start as null, and the credentials server URL is
         * read from the app's string resources once, here.
         */
        fun with(
            clientId: Int,
            notificationsEnabled: Boolean,
            context: Context,
            localLoginFetcher: (clientId: Int?) -> Maybe<Login>,
            onUnlockComplete: (error: UnlockError) -> Unit
        ): SecureUnlock = SecureUnlock(
            ScramState(
                clientId = clientId,
                login = null,
                pRand = null,
                readerId = null,
                sessionKey = null,
                notificationsManager = UnlockNotificationsManager(context, notificationsEnabled),
                deviceInfoManager = DeviceInfoManager(context),
                resourceProvider = ResourceProvider(context),
                remoteCredentialsManager = RemoteCredentialsManager(
                    context.getString(R.string.credentials_server_url)
                ),
                localLoginFetcher = localLoginFetcher,
                onUnlockComplete = onUnlockComplete
            )
        )
    }
}
