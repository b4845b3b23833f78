// The hosts' parts that the start and the tests play: Android's NFC stack for UnlockService and
// the Dart side for MainActivity's channels.
package dk.nordalia.thesandbox.start

import android.content.Intent
import android.nfc.cardemulation.HostApduService
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Binds the service as the NFC stack does and hands it command APDUs. */
class NfcStack(service: HostApduService) {

    private val service = Messenger(service.onBind(Intent()))
    private val answers = mutableListOf<ByteArray?>()

    // The answers come back through a Binder, so each message is copied as between processes.
    private val replyTo = Messenger(object : Binder() {
        private val target = Messenger(Handler(Looper.getMainLooper()) {
            answers += it.data.getByteArray("data")
            true
        }).binder

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
            target.transact(code, data, reply, flags)
    })

    /** Sends [apdu] and waits for the answer, also one sent later through sendResponseApdu. */
    fun send(apdu: ByteArray): ByteArray? {
        val count = answers.size
        service.send(Message.obtain(null, 0).apply {
            data = Bundle().apply { putByteArray("data", apdu) }
            replyTo = this@NfcStack.replyTo
        })
        val deadline = System.currentTimeMillis() + 10_000
        while (answers.size == count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return answers.getOrElse(count) { throw IllegalStateException("no answer") }
    }
}

/** What a channel answered the Dart side. */
class DartResult : MethodChannel.Result {
    var answer = "no answer"

    override fun success(result: Any?) {
        answer = "success $result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answer = "error $errorCode $errorMessage"
    }

    override fun notImplemented() {
        answer = "not implemented"
    }
}

/** The Dart side calls [method] on [channel]. */
fun FlutterActivity.callDart(channel: String, method: String, arguments: Any? = null): DartResult =
    DartResult().also {
        flutterEngine!!.dartExecutor.binaryMessenger.invokeMethod(channel, method, arguments, it)
    }
