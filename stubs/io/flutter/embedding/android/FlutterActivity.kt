// Stand-in for the Flutter engine (not served by any registry here): the activity that hosts it.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

  var flutterEngine: FlutterEngine? = null
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val engine = FlutterEngine(this)
    flutterEngine = engine
    configureFlutterEngine(engine)
  }

  /**
   * Empty here; Flutter's own version registers the generated plugins.
   */
  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
