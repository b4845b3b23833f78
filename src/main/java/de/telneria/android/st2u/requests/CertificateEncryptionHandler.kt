/*
 * Answers a certificate request from the login and reader id held in the state. A request equal to
 * the online-fetch command returns the login's online certificate at once; any other request asks
 * the remote credentials manager, with a three-second limit. An access-denied error becomes a
 * denial value that reports CERTIFICATE_FETCH_DENIED, while any other error, a timeout included,
 * falls back to the online certificate. The final map turns a denial into an access-denied failure
 * and a certificate into a success that reports UnlockError.NONE and keeps this handler and state
 * for the next request.
 */
package de.telneria.android.st2u.requests

import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import de.telneria.android.st2u.device.IRemoteCredentialsManager
import de.telneria.android.st2u.toByteArray
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.TimeUnit

class CertificateEncryptionHandler : RequestHandler() {

    private companion object {
        const val API_REQUEST_TIMEOUT_SECONDS = 3L
    }

    /**
     * Lets the error path resume as an ordinary value, so one final map decides between success
     * and denial.
     */
    private sealed class Certificate {
        data class Data(val certificate: ByteArray): Certificate()

        object AccessDeniedError: Certificate()
    }

    override fun handle(
        currentHandler: RequestHandler,
        currentState: ScramState,
        request: ByteArray
    ): Single<Response> {
        val readerId = currentState.readerId
        val login = currentState.login

        // Without both values no certificate can be chosen, so the default error is returned and
        // nothing is fetched.
        if (readerId == null || login == null) {
            return Single.just(Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT)))
        }

        val remoteCredentialsManager = currentState.remoteCredentialsManager

        return (
            if (request.contentEquals(CMD_ONLINE_CERT_FETCH))
                Single.just(Certificate.Data(login.onlineCertificate.toByteArray()))
            else remoteCredentialsManager.fetch(login.secret, readerId)
                .timeout(API_REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .map { Certificate.Data(it.certificate.toByteArray()) }
                .cast(Certificate::class.java)
                .onErrorResumeNext {
                    when (it) {
                        is IRemoteCredentialsManager.AccessDeniedException ->
                            Single.just(Certificate.AccessDeniedError
                                .apply { currentState.onUnlockComplete(UnlockError.CERTIFICATE_FETCH_DENIED) })
                        else ->
                            // On any other error fall back to the online certificate of the login
                            Single.just(Certificate.Data(login.onlineCertificate.toByteArray()))
                    }
                }
            ).map {
                when (it) {
                    is Certificate.AccessDeniedError ->
                        Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_ACCESS_DENIED))
                    is Certificate.Data ->
                        Response.Success(
                            data = ResponseWrapper.success(it.certificate),
                            nextHandler = currentHandler,
                            nextState = currentState.apply { onUnlockComplete(UnlockError.NONE) }
                        )
                }
            }
    }

}
