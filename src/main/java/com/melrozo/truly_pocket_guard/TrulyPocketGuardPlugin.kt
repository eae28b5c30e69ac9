/*
 * Bridges the Dart side to the pocket guard on the "melrozo/pocket_guard" method channel. Each
 * setter call stores its argument through PocketSettings, nudges the running PocketService if
 * there is one, then replies with the value read back from PocketSettings, so Dart sees the
 * clamped or defaulted result rather than what it sent. The "status" call gathers stored settings
 * and live service fields into one map. The handler only works between attach and detach, which
 * set and clear the shared context and channel.
 */
package com.melrozo.truly_pocket_guard

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

import com.melrozo.truly_overlay.OverlayWindows

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter plugin exposing the pocket guard settings and status on the
 * "melrozo/pocket_guard" channel.
 */
class TrulyPocketGuardPlugin : FlutterPlugin {

    /**
     * Application context held between attach and detach; the handler reads it on each call.
     */
    private var app: Context? = null
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        app = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "melrozo/pocket_guard").also {
            // A missing or null boolean argument counts as false, and a missing number falls back
            // to the PocketSettings default.
            it.setMethodCallHandler { call, result ->
                val context = app ?: run {
                    // After detach the context is gone, so every method replies null instead of
                    // acting.
                    result.success(null)
                    return@setMethodCallHandler
                }
                when (call.method) {
                    "status" -> result.success(status(context))
                    // False when the service isn't running or declines.
                    "tryIdle" -> result.success(
                        PocketService.instance?.tryIdle() == true,
                    )
                    "setOn" -> {
                        val on = call.argument<Boolean>("on") == true
                        // The flag is stored before the service starts or stops, so a status call
                        // afterwards reports the new choice even if starting fails.
                        PocketSettings.setOn(context, on)
                        // Replies with whatever PocketService.start returns; stopping always
                        // replies true.
                        if (on) result.success(PocketService.start(context))
                        else {
                            PocketService.stop(context)
                            result.success(true)
                        }
                    }
                    // Idle blanking setters. Re-arm the running service's idle timer.
                    "setIdleOn" -> {
                        PocketSettings.setIdleOn(context, call.argument<Boolean>("on") == true)
                        // Only a running service reschedules its idle timer; otherwise the stored
                        // value takes effect on the next start.
                        PocketService.instance?.scheduleIdle()
                        result.success(PocketSettings.idleOn(context))
                    }
                    "setIdleMinutes" -> {
                        PocketSettings.setIdleMinutes(
                            context, call.argument<Number>("minutes")?.toFloat() ?: PocketSettings.DEFAULT_IDLE_MINUTES,
                        )
                        PocketService.instance?.scheduleIdle()
                        // Replies with the clamped value: 90 is stored and returned as 60.0, 0.1
                        // as 0.5, and a missing argument as 2.0.
                        result.success(PocketSettings.idleMinutesChosen(context).toDouble())
                    }
                    "setWakeTaps" -> {
                        // Clamped to 2..10, so a request for 1 tap is stored and returned as 2.
                        PocketSettings.setWakeTaps(context, call.argument<Number>("taps")?.toInt() ?: PocketSettings.DEFAULT_WAKE_TAPS)
                        result.success(PocketSettings.wakeTaps(context))
                    }
                    "setProximityOn" -> {
                        PocketSettings.setProximityOn(context, call.argument<Boolean>("on") == true)
                        PocketService.instance?.proximityChanged()
                        result.success(PocketSettings.proximityOn(context))
                    }
                    // Exit delays per blanker: how long the screen stays blank after the
                    // phone leaves pocket / stops being idle.
                    "setProximityEndDelayMs" -> {
                        // Exit delays are clamped to 0..5000 ms; a request for 8000 returns 5000.
                        PocketSettings.setProximityEndDelayMs(context, call.argument<Number>("ms")?.toInt() ?: PocketSettings.DEFAULT_END_DELAY_MS)
                        result.success(PocketSettings.proximityEndDelayMs(context))
                    }
                    "setIdleEndDelayMs" -> {
                        PocketSettings.setIdleEndDelayMs(context, call.argument<Number>("ms")?.toInt() ?: PocketSettings.DEFAULT_END_DELAY_MS)
                        result.success(PocketSettings.idleEndDelayMs(context))
                    }
                    "setCoverDelayMs" -> {
                        PocketSettings.setCoverDelayMs(context, call.argument<Number>("ms")?.toInt() ?: PocketSettings.DEFAULT_COVER_DELAY_MS)
                        // Returns the chosen delay even while the cover toggle is off, when the
                        // applied delay is 0.
                        result.success(PocketSettings.coverDelayChosen(context))
                    }
                    "setUncoverDelayMs" -> {
                        // A missing argument stores 0 here, unlike the cover setter, which stores
                        // 500.
                        PocketSettings.setUncoverDelayMs(context, call.argument<Number>("ms")?.toInt() ?: PocketSettings.DEFAULT_UNCOVER_DELAY_MS)
                        result.success(PocketSettings.uncoverDelayChosen(context))
                    }
                    "setCoverDelayOn" -> {
                        // Turning the toggle on while the chosen delay is 0 also stores 500, so
                        // the next status reports 500 as the chosen delay.
                        PocketSettings.setCoverDelayOn(context, call.argument<Boolean>("on") == true)
                        result.success(PocketSettings.coverDelayOn(context))
                    }
                    "setUncoverDelayOn" -> {
                        PocketSettings.setUncoverDelayOn(context, call.argument<Boolean>("on") == true)
                        result.success(PocketSettings.uncoverDelayOn(context))
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is cleared before the context is dropped, so a late call cannot reach a
        // handler whose context is null.
        channel?.setMethodCallHandler(null)
        channel = null
        app = null
    }

    /**
     * Without a running service, the live fields fall back to false or 0 and the sensor check asks
     * the SensorManager directly. Delays are reported as chosen values beside their on flags, so
     * Dart derives the applied delay itself.
     */
    private fun status(context: Context): Map<String, Any?> {
        val service = PocketService.instance
        return mapOf(
            "on" to PocketSettings.on(context),
            "running" to (service != null),
            "overlay" to OverlayWindows.allowed(context),
            // Without a running service, ask the sensor manager directly.
            "hasSensor" to (service?.hasSensor
                ?: ((context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)
                    ?.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null)),
            // What the sensor reports right now.
            "near" to (service?.near ?: false),
            // What's suspending the guard, if anything.
            "guard" to PocketGuard.reason,
            "idleMinutes" to PocketSettings.idleMinutesChosen(context).toDouble(),
            "idleOn" to PocketSettings.idleOn(context),
            "proximityOn" to PocketSettings.proximityOn(context),
            "proximityEndDelayMs" to PocketSettings.proximityEndDelayMs(context),
            "idleEndDelayMs" to PocketSettings.idleEndDelayMs(context),
            "coverDelayMs" to PocketSettings.coverDelayChosen(context),
            "uncoverDelayMs" to PocketSettings.uncoverDelayChosen(context),
            "coverDelayOn" to PocketSettings.coverDelayOn(context),
            "uncoverDelayOn" to PocketSettings.uncoverDelayOn(context),
            "wakeTaps" to PocketSettings.wakeTaps(context),
            "idleDue" to (service?.idleDueWall ?: 0L),
            "activeSince" to (service?.activeSinceWall ?: 0L),
            "touchesSeen" to (service?.touchesSeen ?: 0L),
            "tapsWatched" to (service?.tapsWatched ?: false),
            "recording" to (service?.recording ?: false),
        )
    }
}
