package com.melrozo.truly_pocket_guard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.melrozo.truly_overlay.OverlayWindows
import com.melrozo.truly_pocket_guard.PocketSettings.TAG

import java.util.function.Consumer

/**
 * "Is the screen being watched?" — merges several signals into one truth:
 *  - camera availability → cameras in use by other apps (video calls, etc.).
 *  - WindowManager screen recording callback (API 35+) → anything capturing
 *    the screen.
 *  - a broadcast ([ACTION]) from capture engines on start/stop.
 *
 * Best-effort: a recorder known to none of these is not detected.
 */
class RecordingWatch(
    private val context: Context,
    private val onChange: (recording: Boolean) -> Unit,
) {
    /**
     * All state changes run on the main thread: camera callbacks and the capture receiver are
     * registered with this handler, and the screen callback posts here. That is why the set and
     * flags need no locking.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * This is a set, so a repeated unavailable event for one camera counts once.
     */
    private val camerasInUse = mutableSetOf<String>()

    private var screenRecorded = false
    private var ourCapture = false
    private var started = false

    var recording = false
        private set

    private val cameras = object : CameraManager.AvailabilityCallback() {
        override fun onCameraUnavailable(cameraId: String) {
            // On registration CameraManager reports each camera's current availability, so cameras
            // already in use are picked up without a separate query.
            camerasInUse.add(cameraId); update()
        }
        override fun onCameraAvailable(cameraId: String) {
            camerasInUse.remove(cameraId); update()
        }
    }

    // Kept in a field so the same instance is added and removed on API 35+.
    private val screenCallback: Consumer<Int>? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Consumer { state ->
                main.post {
                    screenRecorded = state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE
                    update()
                }
            }
        } else null

    private val capture = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // A broadcast without the "on" extra reads as false and clears the capture flag.
            ourCapture = intent.getBooleanExtra("on", false)
            update()
        }
    }

    fun start() {
        // This guard stops a second start from registering every callback and the receiver twice.
        if (started) return
        started = true

        // Cameras in use (video calls etc.).
        try {
            (context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager)
                ?.registerAvailabilityCallback(cameras, main)
        } catch (e: Exception) {
            Log.w(TAG, "camera watch: $e")
        }

        // Screen recording — the callback also returns the current state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                val wm = context.getSystemService(WindowManager::class.java)
                // The registration return value gives the initial state. Later changes arrive
                // through the callback.
                screenRecorded =
                    wm?.addScreenRecordingCallback(context.mainExecutor, screenCallback!!) ==
                        WindowManager.SCREEN_RECORDING_STATE_VISIBLE
            } catch (e: Exception) {
                Log.w(TAG, "screen recording watch: $e")
            }
        }

        // Capture engines announce capture start/stop.
        ContextCompat.registerReceiver(
            context, capture, IntentFilter(ACTION), PERMISSION,
            main, ContextCompat.RECEIVER_EXPORTED,
        )
        // This reports the initial merged state once. onChange fires only if that state is true,
        // because recording starts false.
        update()
    }

    /** Re-evaluates the merged recording state and reports changes. */
    fun update() {
        // Cameras in use during a call don't count as recording.
        val rec = (camerasInUse.isNotEmpty() && !OverlayWindows.callGoingOn(context)) ||
            screenRecorded || ourCapture
        // onChange fires only on transitions, not on every signal.
        if (rec != recording) {
            recording = rec
            Log.i(TAG, "recording: $rec")
            onChange(rec)
        }
    }

    fun stop() {
        // Without this guard, stop before start would try to remove callbacks that were never
        // added.
        if (!started) return
        started = false
        try {
            (context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager)
                ?.unregisterAvailabilityCallback(cameras)
        } catch (e: Exception) { /* ignore */ }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                context.getSystemService(WindowManager::class.java)
                    ?.removeScreenRecordingCallback(screenCallback!!)
            } catch (e: Exception) { /* ignore */ }
        }
        // unregisterReceiver throws when the receiver isn't registered, for example when
        // registration failed in start.
        try { context.unregisterReceiver(capture) } catch (e: Exception) { /* ignore */ }
        // The state is reset directly, without calling onChange, so listeners are not told about
        // this drop to false.
        camerasInUse.clear()
        screenRecorded = false
        ourCapture = false
        recording = false
    }

    companion object {
        /** Broadcast a capture engine sends on start (on=true) and stop (on=false). */
        const val ACTION = "com.melrozo.action.SCREEN_RECORDING"
        /** Permission required of senders of [ACTION]. */
        const val PERMISSION = "com.melrozo.permission.RECORDING_STATE"
    }
}
