/*
 * Emulates an NFC card: each command from a reader goes to SecureUnlock, and its single result is
 * sent back later through sendResponseApdu, with success or failure recorded as a Bugsnag
 * breadcrumb. onCreate must run before any command arrives, because it builds secureUnlock. It
 * gives secureUnlock a login supplier that reads the stored credentials from KisiHandler whenever
 * the SDK asks for them. The supplier also keeps those credentials in kisiCredentials, so the
 * observers can tag breadcrumbs with their id.
 */
package dk.nordalia.app_dependencies.kisi

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.util.Log
import com.bugsnag.android.Bugsnag
import io.reactivex.rxjava3.disposables.Disposable
import de.telneria.android.st2u.Login
import de.telneria.android.st2u.SecureUnlock
import dk.nordalia.app_dependencies.kisi.data.handler.KisiHandler
import dk.nordalia.app_dependencies.kisi.data.model.KisiCredentialsModel
import io.reactivex.rxjava3.observers.DisposableSingleObserver
import io.reactivex.rxjava3.core.Maybe

/**
 * Host card emulation service that answers NFC unlock commands through the Kisi SDK.
 */
class UnlockService : HostApduService() {

    private lateinit var secureUnlock: SecureUnlock
    private var disposable: Disposable? = null
    private var kisiCredentials: KisiCredentialsModel? = null

    override fun onCreate() {
        super.onCreate()

        Bugsnag.start(this, "YOUR_BUGSNAG_API_KEY")

        val kisiHandler = KisiHandler(this)

        // When nothing is stored, the Login gets 0 and empty strings rather than an empty Maybe,
        // so the SDK still receives a Login.
        secureUnlock = SecureUnlock.with(1015, true, applicationContext, {
            kisiCredentials = kisiHandler.getCredentials()
            Maybe.just(
                Login(
                    kisiCredentials?.id ?: 0,
                    kisiCredentials?.token ?: "",
                    kisiCredentials?.key ?: "",
                    kisiCredentials?.certificate ?: ""
                )
            )
        }, { unlockError ->
            Log.d("UnlockService", "Unlock error: $unlockError")
        })
    }

    /**
     * Disposing the pending unlock when the reader link ends stops its observer from running, so
     * no late reply is sent.
     */
    override fun onDeactivated(reason: Int) {
        disposable?.dispose()
        disposable = null
    }

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray? {
        disposable = secureUnlock.handle(commandApdu)
            .subscribeWith(object : DisposableSingleObserver<ByteArray>() {
                override fun onSuccess(value: ByteArray) {
                    sendResponseApdu(value)
                    // If no credentials were loaded, the id part of the breadcrumb reads "null".
                    Bugsnag.leaveBreadcrumb(kisiCredentials?.id.toString() + ": Unlock succeeded")
                }

                override fun onError(throwable: Throwable) {
                    sendResponseApdu(null)
                    Bugsnag.leaveBreadcrumb(kisiCredentials?.id.toString() + ": Failed to unlock")
                    Bugsnag.notify(throwable)
                }
            })
        // Returning null tells the platform the reply comes later, through sendResponseApdu in the
        // observer.
        return null
    }
}
