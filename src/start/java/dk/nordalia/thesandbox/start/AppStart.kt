/*
 * Runs one scripted session from start to finish under Robolectric. It reads the input properties,
 * caches credentials through the Dart channel and plays a payment request and its result. It then
 * drives the unlock service through the NFC stack with a stub door reader. Each step prints what
 * was sent and what came back. Nothing is asserted, so the printed output is the result.
 */
package dk.nordalia.thesandbox.start

import de.telneria.android.st2u.toByteArray
import de.telneria.android.st2u.toHexString
import dk.nordalia.app_dependencies.kisi.UnlockService
import dk.nordalia.stubs.DoorReader
import dk.nordalia.thesandbox.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.Properties

/**
 * Starts the app under Robolectric and plays its hosts: the Dart side and the MobilePay app for
 * MainActivity, the NFC stack and a door reader for UnlockService. Its input is the file that
 * -Dstart.input names (README).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun run() {
        val input = Properties().apply {
            // Without -Dstart.input the sample file is used. A property missing from the file
            // surfaces later as a failure when its value is converted or used.
            File(System.getProperty("start.input", "src/start/sample.properties")).reader().use { load(it) }
        }
        ShadowLog.stream = System.out

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Only id is turned into an Int, matching the map the tests cache; token, key and
        // certificate stay strings.
        val credentials = listOf("id", "token", "key", "certificate")
            .associateWith { input.getProperty("kisi.$it") }
            .mapValues { (name, value) -> if (name == "id") value.toInt() else value }
        println("Dart: cacheCredentials -> ${activity.callDart("KisiCredentials", "cacheCredentials", credentials).answer}")

        val uri = input.getProperty("mobilepay.uri")
        val payment = activity.callDart("MobilePayIntent", uri)
        val started = shadowOf(activity).nextStartedActivityForResult
        println("MobilePay: opened ${started.intent.data} for request ${started.requestCode}")
        // Hands back the input's result code as if the payment app had returned it; that is what
        // fills in payment's answer, printed next.
        shadowOf(activity).receiveResult(started.intent, input.getProperty("mobilepay.result").toInt(), null)
        println("Dart: MobilePayIntent $uri -> ${payment.answer}")

        val nfc = NfcStack(Robolectric.buildService(UnlockService::class.java).create().get())
        val reader = DoorReader(credentials.getValue("key") as String, input.getProperty("reader.id").toInt())
        // tap prints both directions and throws a NullPointerException if the service answered
        // null.
        fun tap(name: String, apdu: ByteArray) = nfc.send(apdu).also {
            println("Reader: $name ${apdu.toHexString()} -> ${it?.toHexString()}")
        }!!
        // command encrypts the hex with the reader, sends it through tap and prints the reader's
        // decryption of the answer.
        fun command(name: String, hex: String) = tap(name, reader.encrypt(hex.toByteArray())).let {
            println("Reader: $name decrypted -> ${reader.decrypt(it).toHexString()}")
        }

        // The order is fixed: the session start answer feeds the key request, and the encrypted
        // commands come only after the key step.
        tap("SELECT", reader.select)
        val sessionStart = tap("session start", reader.sessionStart())
        val sessionKey = tap("session key", reader.sessionKeyRequest(sessionStart))
        // This only prints the verdict; an INVALID proof does not stop the commands that follow.
        println("Reader: phone's session key proof ${if (reader.checkSessionKeyAnswer(sessionKey)) "valid" else "INVALID"}")
        command("2FA check", "0032")
        command("online certificate", "0034")
        command("offline certificate", "0035")
    }
}
