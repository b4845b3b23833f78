// Stand-in for the Flutter embedding's FlutterEngine: it runs no Dart code and only holds the
// DartExecutor through which channels are registered.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {

    val dartExecutor = DartExecutor()
}
