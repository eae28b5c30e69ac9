// Stand-in for the registrant that Flutter's tool generates from the app's plugin list.
package io.flutter.plugins

import com.melrozo.truly_pocket_guard.TrulyPocketGuardPlugin
import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    fun registerWith(engine: FlutterEngine) {
        engine.plugins.add(TrulyPocketGuardPlugin())
    }
}
