/*
 * Checks MainActivity's two method channels from the Dart side through callDart. The credentials
 * channel must store and clear what KisiHandler reads back. The payment channel must open the
 * given URI for a result and map each result code to an answer.
 */
package dk.nordalia.thesandbox

import android.app.Activity
import android.net.Uri
import dk.nordalia.app_dependencies.kisi.data.handler.KisiHandler
import dk.nordalia.app_dependencies.kisi.data.model.KisiCredentialsModel
import dk.nordalia.thesandbox.start.callDart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit creates a new test instance for each test method, so every test gets a freshly set-up
     * activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun dart(channel: String, method: String, arguments: Any? = null) =
        activity.callDart(channel, method, arguments)

    @Test
    fun kisiCredentialsAreCachedAndCleared() {
        val credentials = mapOf("id" to 42, "token" to "t0k/3n= x", "key" to "00ff", "certificate" to "c0ffee")
        assertEquals("success null", dart("KisiCredentials", "cacheCredentials", credentials).answer)
        // The token holds a slash, an equals sign and a space, so this shows it is stored and read
        // back unchanged.
        assertEquals(KisiCredentialsModel(42, "t0k/3n= x", "00ff", "c0ffee"), KisiHandler(activity).getCredentials())

        assertEquals("success null", dart("KisiCredentials", "clearCredentials").answer)
        assertNull(KisiHandler(activity).getCredentials())
        // Any method name other than the two handled ones answers notImplemented.
        assertEquals("not implemented", dart("KisiCredentials", "refresh").answer)
    }

    @Test
    fun mobilePayAnswersEachResultCode() {
        // RESULT_OK is -1 and RESULT_CANCELED is 0, and both succeed with different strings. 1
        // reports an error, and 2 falls through to the unknown case.
        mapOf(
            Activity.RESULT_OK to "success SUCCESS_RESULT_CODE",
            Activity.RESULT_CANCELED to "success REJECT_RESULT_CODE",
            1 to "error error FAILED_RESULT_CODE",
            2 to "success UNKNOWN_RESULT_CODE"
        ).forEach { (resultCode, expected) ->
            val answer = dart("MobilePayIntent", "mobilepay://pay?amount=100")
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Uri.parse("mobilepay://pay?amount=100"), started.intent.data)
            // The activity starts the payment app with request code 1337.
            assertEquals(1337, started.requestCode)

            shadowOf(activity).receiveResult(started.intent, resultCode, null)
            assertEquals(expected, answer.answer)
        }
    }

    @Test
    fun mobilePayWithoutAppOrAfterRecreation() {
        // With checkActivities on, nothing resolves the URI, so starting it fails and the channel
        // answers with the failure straight away.
        shadowOf(activity.application).checkActivities(true)
        assertEquals("error error FAILED_RESULT_CODE", dart("MobilePayIntent", "mobilepay://pay?amount=100").answer)
        shadowOf(activity.application).checkActivities(false)

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val answer = controller.get().callDart("MobilePayIntent", "mobilepay://pay?amount=100")
        val started = shadowOf(controller.get()).nextStartedActivityForResult
        // After recreate, the result reaches a new activity instance, and the call made on the old
        // one is left with no answer.
        shadowOf(controller.recreate().get()).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals("no answer", answer.answer)
    }
}
