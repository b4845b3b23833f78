/*
 * Fetches a reader's offline certificate over HTTP and turns the response code into a parsed
 * certificate, an AccessDeniedException or an IOException. The request is made only when the
 * Single is subscribed, and it runs on the io scheduler.
 */
package de.telneria.android.st2u.device

import com.google.gson.Gson
import de.telneria.android.st2u.OfflineCertificate
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

interface IRemoteCredentialsManager {
    fun fetch(secret: String, readerId: Int): Single<OfflineCertificate>

    /** The server refused the login's secret for this reader. */
    class AccessDeniedException : Exception()
}

/**
 * Asks the credentials server at [serverUrl] for a reader's offline certificate, with the login's
 * secret as the bearer token.
 */
class RemoteCredentialsManager(private val serverUrl: String) : IRemoteCredentialsManager {

    override fun fetch(secret: String, readerId: Int): Single<OfflineCertificate> =
        Single
            .fromCallable {
                // For example, readerId 4711 gives serverUrl followed by
                // /readers/4711/certificate.
                val connection = URL("$serverUrl/readers/$readerId/certificate").openConnection() as HttpURLConnection
                try {
                    connection.setRequestProperty("Authorization", "Bearer $secret")
                    // Reading responseCode sends the request. 401 and 403 both become
                    // AccessDeniedException, so callers can tell a refusal apart from other codes
                    // such as 500, which become an IOException.
                    when (val code = connection.responseCode) {
                        HttpURLConnection.HTTP_OK -> connection.inputStream.reader().use {
                            Gson().fromJson(it, OfflineCertificate::class.java)
                        }
                        HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN ->
                            throw IRemoteCredentialsManager.AccessDeniedException()
                        else -> throw IOException("Credentials server answered $code")
                    }
                } finally {
                    // Runs on every path, including the two throws above and a failed JSON parse.
                    connection.disconnect()
                }
            }
            .subscribeOn(Schedulers.io())
}
