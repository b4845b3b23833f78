package dk.nordalia.thesandbox

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.flutter.embedding.android.c_2
import io.flutter.embedding.engine.a_2
import p6.j_2
import p6.k_2

class MainActivity : c_2() {

    private lateinit var pendingResult: k_2.d_2

    /**
     * Every call on this channel replaces pendingResult, so only the latest call gets the activity
     * result.
     */
    private fun registerMethodChannel() {
        k_2(
            F()!!.j().l(),
            MOBILE_PAY_INTENT_CHANNEL
        )
            .e { call: j_2, result: k_2.d_2 ->
                handleCall(this,
                    call,
                    result
                )
            }
    }


    override fun A(flutterEngine: a_2) {
        super.A(flutterEngine)
        registerMethodChannel()

        b6.a_2()
            .a(this, flutterEngine)
    }

    /**
     * Only OK, CANCELED, 1 and 2 are answered. Any other result code leaves pendingResult
     * unanswered.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == MP_REQUEST_CODE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    System.out.println(MP_SUCCESS_RESULT_CODE)
                    pendingResult.success(MP_SUCCESS_RESULT_CODE)
                }
                Activity.RESULT_CANCELED -> {
                    System.out.println(MP_REJECT_RESULT_CODE)
                    pendingResult.success(MP_REJECT_RESULT_CODE)
                }
                1 -> {
                    System.out.println(MP_FAILED_RESULT_CODE)
                    // Code 1 is the only case that replies with an error. The others reply success
                    // with a status string.
                    pendingResult.error("error", MP_FAILED_RESULT_CODE, "")
                }
                2 -> {
                    pendingResult.success(MP_UNKNOWN_RESULT_CODE)
                    System.out.println(MP_UNKNOWN_RESULT_CODE)
                }
            }
        }
    }

    companion object {
        private const val MOBILE_PAY_INTENT_CHANNEL = "MobilePayIntent"
        /**
         * onActivityResult ignores results whose request code differs from this one.
         */
        private const val MP_REQUEST_CODE = 1337
        private const val MP_SUCCESS_RESULT_CODE = "SUCCESS_RESULT_CODE"
        private const val MP_REJECT_RESULT_CODE = "REJECT_RESULT_CODE"
        private const val MP_FAILED_RESULT_CODE = "FAILED_RESULT_CODE"
        private const val MP_UNKNOWN_RESULT_CODE = "UNKNOWN_RESULT_CODE"

        // The method name of the call carries the URI to open.
        private fun handleCall(
            mainActivity: MainActivity,
            call: j_2,
            result: k_2.d_2
        ) {
            // Set before launching so onActivityResult can reply to this call. A launch failure is
            // only printed.
            mainActivity.pendingResult = result
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse(call.a))
            try {
                mainActivity.startActivityForResult(intent, MP_REQUEST_CODE)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }
}
