/*
 * Registers a method channel on the Flutter engine whose calls store or remove credentials through
 * one handler, created once per register call. Only cacheCredentials and clearCredentials are
 * answered with success. Every other method name gets notImplemented.
 */
package dk.nordalia.app_dependencies.kisi

import android.content.Context
import dk.nordalia.app_dependencies.kisi.data.handler.KisiHandler
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Lets the Dart side cache the Kisi credentials (a map with id, token, key and certificate) that
 * UnlockService reads, and clear them.
 */
class KisiChannel {

    fun register(context: Context, flutterEngine: FlutterEngine) {
        val kisiHandler = KisiHandler(context)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            KISI_CHANNEL
        )
            .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                when (call.method) {
                    "cacheCredentials" -> {
                        // If the arguments are not a map, this cast throws before result is
                        // answered.
                        kisiHandler.cacheCredentials(call.arguments as Map<*, *>)
                        result.success(null)
                    }
                    "clearCredentials" -> {
                        kisiHandler.clearCredentials()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
    }

    companion object {
        /**
         * The Dart side has to open its channel under exactly this name for its calls to reach the
         * handler.
         */
        private const val KISI_CHANNEL = "KisiCredentials"
    }
}
