/*
 * Hosts the Flutter UI and links one method channel to an external app launch. A call's method
 * name is opened as a URI with startActivityForResult, and the activity result later becomes the
 * answer to that same call. The Result waits in pendingResult between the launch and
 * onActivityResult, so only one call can be outstanding, and a newer call replaces the older one.
 * configureFlutterEngine registers this channel and the Kisi channel on the engine.
 */
package dk.nordalia.thesandbox

import android.app.Activity
import android.content.Intent
import android.net.Uri
import dk.nordalia.app_dependencies.kisi.KisiChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    /**
     * Written by handleCall and read by onActivityResult; since it is lateinit, it is checked with
     * isInitialized before use.
     */
    private lateinit var pendingResult: MethodChannel.Result

    private fun registerMethodChannel() {
        MethodChannel(
            flutterEngine!!.dartExecutor.binaryMessenger,
            MOBILE_PAY_INTENT_CHANNEL
        )
            .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                handleCall(this,
                    call,
                    result
                )
            }
    }


    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // registerMethodChannel reads the activity's flutterEngine property, not this parameter.
        registerMethodChannel()

        KisiChannel()
            .register(this, flutterEngine)
    }

    /**
     * Only OK, CANCELED, 1 and 2 are answered. Any other result code leaves pendingResult
     * unanswered, and a result that reaches a recreated activity has no call to answer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with other request codes, or results that arrive before any call, are ignored.
        if (requestCode == MP_REQUEST_CODE && this::pendingResult.isInitialized) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    println(MP_SUCCESS_RESULT_CODE)
                    pendingResult.success(MP_SUCCESS_RESULT_CODE)
                }
                Activity.RESULT_CANCELED -> {
                    println(MP_REJECT_RESULT_CODE)
                    pendingResult.success(MP_REJECT_RESULT_CODE)
                }
                1 -> {
                    println(MP_FAILED_RESULT_CODE)
                    // A result code of 1 reaches Dart as a channel error whose message is the
                    // failed code string, while 2 becomes a success carrying the unknown code.
                    pendingResult.error("error", MP_FAILED_RESULT_CODE, "")
                }
                2 -> {
                    pendingResult.success(MP_UNKNOWN_RESULT_CODE)
                    println(MP_UNKNOWN_RESULT_CODE)
                }
            }
        }
    }

    companion object {
        private const val MOBILE_PAY_INTENT_CHANNEL = "MobilePayIntent"
        private const val MP_REQUEST_CODE = 1337
        private const val MP_SUCCESS_RESULT_CODE = "SUCCESS_RESULT_CODE"
        private const val MP_REJECT_RESULT_CODE = "REJECT_RESULT_CODE"
        private const val MP_FAILED_RESULT_CODE = "FAILED_RESULT_CODE"
        private const val MP_UNKNOWN_RESULT_CODE = "UNKNOWN_RESULT_CODE"

        // The method name of the call carries the URI to open.
        private fun handleCall(
            mainActivity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result
        ) {
            // Set before launching so onActivityResult can reply to this call. A launch failure is
            // printed and answered as failed.
            mainActivity.pendingResult = result
            val intent = Intent(Intent.ACTION_VIEW)
            // The system picks the installed app that handles this URI; if none does, the launch
            // throws and the catch below answers the call.
            intent.data = Uri.parse(call.method)
            try {
                mainActivity.startActivityForResult(intent, MP_REQUEST_CODE)
            } catch (e: Exception) {
                e.printStackTrace()
                result.error("error", MP_FAILED_RESULT_CODE, "")
            }
        }

    }
}
