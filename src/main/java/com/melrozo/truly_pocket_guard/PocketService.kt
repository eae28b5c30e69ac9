package com.melrozo.truly_pocket_guard

import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.melrozo.truly_overlay.TapWatch
import com.melrozo.truly_pocket_guard.PocketSettings.TAG

/**
 * Watches the proximity sensor and the time since the phone was last used,
 * and shows [PocketGuard] when the phone seems to be in a pocket or has sat
 * idle for too long.
 */
class PocketService : Service() {

    private var sensors: SensorManager? = null
    private var proximity: Sensor? = null
    private var listening = false
    private val main = Handler(Looper.getMainLooper())

    var near = false
        private set
    /** The phone has been unlocked since the screen came on. */
    private var unlocked = false

    /** Uptime of the last sign of life. */
    private var activeAt = 0L

    /** Wall clock of the same moment. */
    var activeSinceWall = 0L
        private set

    /** Wall clock at which the idle guard becomes due. */
    var idleDueWall = 0L
        private set

    /** Taps seen by the current tap watch. */
    val touchesSeen: Long get() = taps?.seen ?: 0L
    val tapsWatched: Boolean get() = taps?.running ?: false

    /** Holds the guard off while a recording is going on. */
    private val recordings = RecordingWatch(this) { recordingChanged(it) }
    val recording: Boolean get() = recordings.recording

    private fun recordingChanged(on: Boolean) {
        if (on) {
            // Removing guardWatch before hiding keeps the watch from showing the guard again
            // during the recording.
            if (PocketGuard.reason != PocketGuard.NONE) {
                main.removeCallbacks(guardWatch)
                PocketGuard.hide(this, immediate = true)
            }
        } else {
            // When a recording ends, a phone that is still covered gets the pocket guard back, and
            // the idle countdown restarts from now.
            if (near && listening) covered()
            if (unlocked) active()
        }
    }
    private var taps: TapWatch? = null

    /** True while a recording is going on. */
    private fun heldOff(): Boolean {
        recordings.update()
        return recording
    }

    val hasSensor: Boolean get() = proximity != null

    /**
     * Makes sure the guard is still shown while it is wanted, every
     * [GUARD_CHECK_MS] milliseconds.
     */
    private val guardWatch = object : Runnable {
        override fun run() {
            // Stops once the guard is gone or a recording holds it off.
            if (PocketGuard.reason == PocketGuard.NONE) return
            // The watch ends here. recordingChanged brings the guard back once the recording
            // stops.
            if (heldOff()) return
            PocketGuard.ensureShown(this@PocketService)
            main.postDelayed(this, GUARD_CHECK_MS)
        }
    }

    private fun startGuardWatch() {
        // Removing first keeps a single check chain running however often this is called.
        main.removeCallbacks(guardWatch)
        main.postDelayed(guardWatch, GUARD_CHECK_MS)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        sensors = getSystemService(SENSOR_SERVICE) as? SensorManager
        proximity = sensors?.getDefaultSensor(Sensor.TYPE_PROXIMITY)

        channel()
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        ContextCompat.registerReceiver(this, screen, filter, ContextCompat.RECEIVER_EXPORTED)

        recordings.start()

        // The screen may already be on when the service starts, so the
        // current state is read here rather than waiting for a broadcast.
        if (screenOn()) {
            listen(true)
            if (!keyguardLocked()) inUse()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without a foreground note, or with protection switched off, the
        // service stops instead of running on.
        if (foreground() && PocketSettings.on(this)) return START_STICKY
        stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, and that is ignored here.
        try { unregisterReceiver(screen) } catch (_: Exception) {}
        recordings.stop()
        // Reuses the screen-off path to drop the sensor, the timers, the tap watch and the guard.
        screenOff()
        // Cleared only while it still points here, so a newer instance already set is kept.
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun listen(wanted: Boolean) {
        val s = sensors ?: return
        val p = proximity ?: return
        val want = wanted && PocketSettings.proximityOn(this)
        if (want && !listening) {
            // registerListener returns false on failure. listening then stays false, so the next
            // call tries again.
            listening = s.registerListener(
                proximityListener, p, SensorManager.SENSOR_DELAY_NORMAL
            )
        } else if (!want && listening) {
            s.unregisterListener(proximityListener)
            listening = false
            // Cleared so recordingChanged does not act on a stale near once the sensor is off.
            near = false
            main.removeCallbacks(coverLater)
            main.removeCallbacks(uncoverLater)
        }
    }

    /**
     * The in-pocket test follows the switch rather than being assumed to be on
     * when it is needed.
     */
    fun proximityChanged() {
        if (!PocketSettings.proximityOn(this)) {
            // Only the pocket guard depends on the sensor. An idle guard stays up.
            if (PocketGuard.reason == PocketGuard.POCKET) PocketGuard.hide(this)
            listen(false)
        } else if (screenOn()) {
            listen(true)
        }
    }

    private val proximityListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val p = proximity ?: return
            val distance = event.values.firstOrNull() ?: return

            // Near means below both the sensor's own maximum range and 5.
            val coveredNow = distance < p.maximumRange && distance < 5f
            // Only a change of state restarts the delay, so repeated readings on the same side
            // leave the pending timer alone.
            if (coveredNow == near) return
            near = coveredNow

            // Both timers are cleared so only the latest change can fire. A cover that lifts
            // before coverDelayMs never shows the guard.
            main.removeCallbacks(coverLater)
            main.removeCallbacks(uncoverLater)
            if (coveredNow) {
                main.postDelayed(coverLater, PocketSettings.coverDelayMs(this@PocketService).toLong())
            } else {
                main.postDelayed(uncoverLater, PocketSettings.uncoverDelayMs(this@PocketService).toLong())
            }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    private val coverLater = Runnable {
        if (near) covered()
    }

    private val uncoverLater = Runnable {
        if (!near) uncovered()
    }

    private fun covered() {
        if (!heldOff() && PocketGuard.show(this, PocketGuard.POCKET) { woke() }) startGuardWatch()
    }

    private fun uncovered() {
        if (PocketGuard.reason == PocketGuard.POCKET) {
            // Read before the guard is hidden.
            val open = PocketGuard.openWhenUncovered
            PocketGuard.hide(this) { if (open) openApp() }
            if (unlocked) active()
        }
    }

    private fun openApp() {
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        try { startActivity(intent) } catch (e: Exception) {
            Log.w(TAG, "open app: $e")
        }
    }

    // ---- idle ----------------------------------------------------------------

    /** Marks the phone as in use once it is unlocked and starts the idle countdown. */
    private fun inUse() {
        // Runs once per screen-on. A USER_PRESENT after an unlocked SCREEN_ON does not restart the
        // countdown. screenOff clears the flag.
        if (unlocked) return
        unlocked = true
        active()
    }

    /** The phone has been in hand, or is coming back to it. */
    private fun active() {
        // Uptime drives the countdown so that changes to the wall clock cannot stretch or cut it
        // short. The wall clock values are only reported.
        activeAt = SystemClock.elapsedRealtime()
        activeSinceWall = System.currentTimeMillis()
        scheduleIdle()
    }

    /**
     * Restarts the idle countdown from the last sign of use, or stops it when
     * the phone is locked or idle guarding is off.
     */
    fun scheduleIdle() {
        main.removeCallbacks(idleUp)
        val minutes = PocketSettings.idleMinutes(this)
        // A setting of 0 or less turns idle guarding off. An idleDueWall of 0 means no countdown
        // is running.
        if (!unlocked || minutes <= 0) {
            idleDueWall = 0L
            watchTaps(false)
            return
        }
        // Any tap counts as use while the countdown runs.
        watchTaps(true)
        // The countdown runs from the last sign of use, not from now. For example, 1.5 minutes is
        // 90,000 ms, and if 30,000 ms have passed since activeAt, the wait is 60,000 ms. A
        // countdown already past due gives a negative value, which the next line clamps to 0 so
        // the guard fires at once.
        val dueIn = (minutes * 60_000f).toLong() -
            (SystemClock.elapsedRealtime() - activeAt)
        val wait = maxOf(0L, dueIn)
        idleDueWall = System.currentTimeMillis() + wait
        main.postDelayed(idleUp, wait)
    }

    private val idleUp = Runnable { idleReached() }

    private fun idleReached() {
        idleDueWall = 0L
        // A guard already up or a recording starts a fresh countdown instead.
        if (PocketGuard.reason != PocketGuard.NONE || heldOff()) {
            active()
            return
        }
        if (PocketGuard.show(this, PocketGuard.IDLE) { woke() }) startGuardWatch()
    }

    /** Shows the idle guard now. Returns whether a guard is up. */
    fun tryIdle(): Boolean {
        // A guard that is already up, pocket or idle, counts as success and is left as it is.
        if (PocketGuard.reason != PocketGuard.NONE) return true
        return PocketGuard.show(this, PocketGuard.IDLE) { woke() }.also {
            if (it) startGuardWatch()
        }
    }

    private fun woke() {
        // Read before the guard is hidden.
        val open = PocketGuard.openAfterWake
        PocketGuard.hide(this) { if (open) openApp() }
        // Waking the phone counts as use and restarts the idle countdown.
        active()
    }

    /** Starts or drops the tap watch whose taps count as use. */
    private fun watchTaps(on: Boolean) {
        if (on) {
            if (taps == null) taps = TapWatch(this) { active() }
            taps?.start()
        } else {
            taps?.stop()
            // Dropped rather than kept, so touchesSeen reads 0 until a new watch starts.
            taps = null
        }
    }

    // ---- screen --------------------------------------------------------------

    private val screen = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_ON -> {
                    listen(true)
                    // A locked phone is not in use, whatever it last was.
                    if (!keyguardLocked()) inUse()
                }
                Intent.ACTION_USER_PRESENT -> inUse()
                Intent.ACTION_SCREEN_OFF -> screenOff()
            }
        }
    }

    private fun screenOff() {
        listen(false)
        main.removeCallbacks(idleUp)
        main.removeCallbacks(guardWatch)
        watchTaps(false)
        PocketGuard.hide(this, immediate = true)
        unlocked = false
        idleDueWall = 0L
        activeSinceWall = 0L
    }

    private fun screenOn(): Boolean =
        (getSystemService(POWER_SERVICE) as? PowerManager)?.isInteractive == true

    private fun keyguardLocked(): Boolean =
        (getSystemService(KEYGUARD_SERVICE) as? KeyguardManager)?.isKeyguardLocked == true

    // ---- foreground service --------------------------------------------------

    private fun channel() {
        // Notification channels exist only from Android 8. Before that the note needs none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL, "Protection",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Shown while Truly Pocket Dial Protector is on."
                setShowBadge(false)
            }
        )
    }

    /** Returns false when the note could not be posted, and says why. */
    private fun foreground(): Boolean {
        val open = packageManager.getLaunchIntentForPackage(packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.truly_pocket_note)
            .setContentTitle("Pocket dial protection is on")
            .setContentText("The screen is covered while the phone is in a pocket or bag.")
            .setContentIntent(
                open?.let {
                    // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
                    PendingIntent.getActivity(
                        this, 0, it,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                }
            )
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
        return try {
            // From Android 14 a foreground service type must be given. This service uses the
            // special-use type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTE, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(NOTE, notification)
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "startForeground: $e")
            false
        }
    }

    companion object {
        private const val CHANNEL = "truly_pocket_guard"
        private const val NOTE = 7401

        /**
         * How often the guard is checked for having been pushed down while still
         * wanted.
         */
        private const val GUARD_CHECK_MS = 5000L

        /**
         * Set on the main thread but may be read from other threads.
         */
        @Volatile
        var instance: PocketService? = null
            private set

        fun start(context: Context): Boolean {
            // Failures are logged and reported through the return value.
            return try {
                // After startForegroundService, the service must call startForeground soon.
                // onStartCommand does this through foreground().
                ContextCompat.startForegroundService(
                    context, Intent(context, PocketService::class.java)
                )
                true
            } catch (e: Exception) {
                Log.w(TAG, "start: $e")
                false
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PocketService::class.java))
        }
    }
}
