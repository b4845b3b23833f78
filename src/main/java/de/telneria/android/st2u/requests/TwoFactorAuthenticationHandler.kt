/*
 * Answers the reader's two-factor check with the phone's lock state, based only on device state.
 * handle asks deviceInfoManager whether a screen lock exists. With a lock, it reports whether the
 * phone is locked and keeps the current handler. Without one, it fails and, if notifications are
 * on, asks the user to set a lock.
 */
package de.telneria.android.st2u.requests

import de.telneria.android.st2u.Notification
import de.telneria.android.st2u.R
import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import io.reactivex.rxjava3.core.Single

/** Handles 2 Factor authentication requests.
 *
 * The expected communication looks like this:
 *  1. Reader -> SCRAM Service: [CMD_2FA_CHECK_REQUEST].
 *  2. SCRAM Service: checks if the phone is locked.
 *  3. SCRAM Service -> Reader: `00` if the phone is locked, `01` otherwise.
 */
internal class TwoFactorAuthenticationHandler : RequestHandler() {

    override fun handle(currentHandler: RequestHandler, currentState: ScramState, request: ByteArray): Single<Response> =
        currentState
            .deviceInfoManager
            .hasLock
            .flatMap { hasLock ->
                when {
                    // Both answers are successes that keep the current state and currentHandler,
                    // so the next request goes to this handler again.
                    hasLock -> currentState
                        .deviceInfoManager
                        .isLocked
                        .map { isPhoneLocked ->
                            when {
                                isPhoneLocked -> Response.Success(
                                    data = ResponseWrapper.success(byteArrayOf(0x00)),
                                    nextState = currentState,
                                    nextHandler = currentHandler
                                )
                                else -> Response.Success(
                                    data = ResponseWrapper.success(byteArrayOf(0x01)),
                                    nextState = currentState,
                                    nextHandler = currentHandler
                                )
                            }
                        }
                    else -> Single
                        .defer {
                            // defer builds the failure on each subscription, and doOnSuccess below
                            // runs its side effects only then, not when the chain is assembled.
                            Single.just(
                                Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT))
                            )
                        }
                        .doOnSuccess {
                            // With notifications off, the user cannot be told to set a lock, so
                            // the unlock ends with PHONE_LOCK_MISSING; otherwise the unlock is not
                            // ended here.
                            if (currentState.notificationsManager.isTurnedOff()) {
                                return@doOnSuccess currentState.onUnlockComplete(UnlockError.PHONE_LOCK_MISSING)
                            }
                            // The failure reply still goes to the reader; this notification only
                            // prompts the user to set a screen lock.
                            currentState.notificationsManager.send(
                                Notification(
                                    title = currentState.resourceProvider.getString(R.string.set_screen_lock),
                                    message = currentState.resourceProvider.getString(R.string.set_screen_lock_description),
                                    notificationId = 100
                                )
                            )
                        }
                }
            }
}
