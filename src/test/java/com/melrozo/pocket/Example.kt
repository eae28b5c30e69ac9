package com.melrozo.pocket

import android.app.Application
import com.melrozo.truly_pocket_guard.PocketGuard
import com.melrozo.truly_pocket_guard.PocketGuardActivity
import com.melrozo.truly_pocket_guard.PocketService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/**
 * The start (`mvn test -Dtest=Example`): Robolectric plays Android and the Flutter stand-in plays
 * the Dart UI, and the app does the rest.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val app: Application = RuntimeEnvironment.getApplication()
        // The app opens; its Flutter engine attaches the plugin.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = main.get().flutterEngine!!.binaryMessenger
        fun call(method: String, arguments: Map<String, Any?>? = null) =
            dart.invokeMethod("melrozo/pocket_guard", method, arguments)
                .also { println("$method ${arguments ?: ""} -> $it") }

        call("status")
        call("setOn", mapOf("on" to true))

        // As Android would: the user grants the overlay permission, the service starts from the
        // intent that setOn asked for, and the guard activity opens from the one tryIdle asked for.
        ShadowSettings.setCanDrawOverlays(true)
        val service = Robolectric.buildService(PocketService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        call("tryIdle")
        val guard = Robolectric.buildActivity(PocketGuardActivity::class.java, shadowOf(app).nextStartedActivity)
            .setup()
        println("guard (${PocketGuard.reason}) shows: ${guard.get().guard?.contentDescription}")
        call("status")
        service.destroy()
        main.destroy()
    }
}
