/*
 * Refuses every request with the access-denied code; when notifications are turned off it ends the
 * unlock with PHONE_LOCKED, otherwise it sends a notification asking the user to unlock the
 * device.
 */
package de.telneria.android.st2u.requests

import de.telneria.android.st2u.Notification
import de.telneria.android.st2u.R
import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import io.reactivex.rxjava3.core.Single

internal class DeviceUnlockIsRequiredHandler : RequestHandler() {

    override fun handle(
        currentHandler: RequestHandler,
        currentState: ScramState,
        request: ByteArray
    ): Single<Response> {
        val notificationsManager = currentState.notificationsManager
        val resourceProvider = currentState.resourceProvider

        if (notificationsManager.isTurnedOff()) {
            currentState.onUnlockComplete(UnlockError.PHONE_LOCKED)
        } else {
            notificationsManager.send(
                Notification(
                    resourceProvider.getString(R.string.unlock_device),
                    resourceProvider.getString(R.string.unlock_device_description),
                    100
                )
            )
        }
        // Both branches return a Failure, which names no next handler or state.
        return Single.just(Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_ACCESS_DENIED)))
    }

}
