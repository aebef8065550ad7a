// Stand-in for the Flutter engine (not served by any registry here): no Dart VM, only the
// messenger that the channels and a played Dart side share.
package io.flutter.embedding.engine

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(val context: Context) {

  val dartExecutor = DartExecutor()

  class DartExecutor {
    val binaryMessenger = BinaryMessenger()
  }
}
