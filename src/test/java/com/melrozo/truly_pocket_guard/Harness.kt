package com.melrozo.truly_pocket_guard

import android.app.Application
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import com.melrozo.pocket.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/** The app as Android and the Dart UI join it: MainActivity open, calls sent on the channel. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    protected lateinit var app: Application
    protected lateinit var main: ActivityController<MainActivity>
    protected lateinit var sensors: SensorManager
    private var service: ServiceController<PocketService>? = null
    private val proximity: Sensor =
        SensorBuilder.newBuilder().setType(Sensor.TYPE_PROXIMITY).setMaximumRange(5f).build()

    @Before
    fun open() {
        app = RuntimeEnvironment.getApplication()
        sensors = app.getSystemService(SensorManager::class.java)!!
        shadowOf(sensors).addSensor(proximity)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun close() {
        service?.destroy()
        if (!main.get().isDestroyed) main.destroy()
        PocketGuard.activity = null
    }

    protected fun call(method: String, arguments: Map<String, Any?>? = null): Any? =
        main.get().flutterEngine!!.binaryMessenger.invokeMethod("melrozo/pocket_guard", method, arguments)

    protected fun status() = call("status") as Map<*, *>

    /** Protection on, and the service created from the intent that setOn asked for. */
    protected fun protect(overlay: Boolean = true): PocketService {
        ShadowSettings.setCanDrawOverlays(overlay)
        call("setOn", mapOf("on" to true))
        service = Robolectric.buildService(PocketService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        return service!!.get()
    }

    protected fun distance(d: Float) {
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(proximity, floatArrayOf(d)).setTimestamp(1L).build(),
        )
    }

    protected fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    protected fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        idle()
    }

    /** The guard activity built from the intent that PocketGuard started, or null if none. */
    internal fun openGuard(): ActivityController<PocketGuardActivity>? {
        val intent = shadowOf(app).nextStartedActivity ?: return null
        check(intent.component?.className == PocketGuardActivity::class.java.name) { "started $intent" }
        return Robolectric.buildActivity(PocketGuardActivity::class.java, intent).setup()
    }
}
