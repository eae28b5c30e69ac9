package com.melrozo.truly_pocket_guard

import android.content.Context
import android.content.SharedPreferences

/**
 * Pocket guard preferences — plain SharedPreferences, plugin-owned.
 */
object PocketSettings {

    /**
     * Renaming this file name or any key below orphans settings already saved on devices, and
     * every getter silently falls back to its default.
     */
    private const val PREFS = "truly_pocket_guard"
    private const val ON = "on"
    private const val IDLE_MINUTES = "idle_minutes"
    private const val IDLE_ON = "idle_on"
    private const val WAKE_TAPS = "wake_taps"
    private const val PROXIMITY_ON = "proximity_on"
    private const val PROXIMITY_END_DELAY_MS = "end_delay_ms"
    private const val IDLE_END_DELAY_MS = "idle_end_delay_ms"
    private const val COVER_DELAY_MS = "cover_delay_ms"
    private const val UNCOVER_DELAY_MS = "uncover_delay_ms"
    private const val COVER_DELAY_ON = "cover_delay_on"
    private const val UNCOVER_DELAY_ON = "uncover_delay_on"
    const val DEFAULT_COVER_DELAY_MS = 500
    const val DEFAULT_UNCOVER_DELAY_MS = 0

    /**
     * The application context is used so a caller's Activity is never retained. Every caller reads
     * and writes the same file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun proximityOn(context: Context): Boolean =
        prefs(context).getBoolean(PROXIMITY_ON, true)

    fun setProximityOn(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(PROXIMITY_ON, on).apply()
    }

    // Cover/uncover presence delays (0..3000ms). The chosen value is stored
    // independently of the ON toggle, so switching the toggle off and back on
    // keeps the chosen delay (it only stops applying). Uncover is off by default.
    fun coverDelayChosen(context: Context): Int =
        prefs(context).getInt(COVER_DELAY_MS, DEFAULT_COVER_DELAY_MS).coerceIn(0, MAX_SENSOR_DELAY_MS)

    fun coverDelayOn(context: Context): Boolean =
        prefs(context).getBoolean(COVER_DELAY_ON, true)

    /** The delay that's ACTUALLY applied: the chosen value, except 0 while toggled off. */
    fun coverDelayMs(context: Context): Int = if (coverDelayOn(context)) coverDelayChosen(context) else 0

    fun setCoverDelayMs(context: Context, ms: Int) {
        prefs(context).edit().putInt(COVER_DELAY_MS, ms.coerceIn(0, MAX_SENSOR_DELAY_MS)).apply()
    }

    /**
     * Both writes go into one editor, so the toggle and its fallback delay are committed together.
     */
    fun setCoverDelayOn(context: Context, on: Boolean) {
        val editor = prefs(context).edit().putBoolean(COVER_DELAY_ON, on)
        // Turning it on with nothing chosen yet → give it a usable default.
        if (on && coverDelayChosen(context) == 0) editor.putInt(COVER_DELAY_MS, DEFAULT_COVER_DELAY_MS)
        editor.apply()
    }

    fun uncoverDelayChosen(context: Context): Int =
        prefs(context).getInt(UNCOVER_DELAY_MS, 500).coerceIn(0, MAX_SENSOR_DELAY_MS)

    fun uncoverDelayOn(context: Context): Boolean =
        prefs(context).getBoolean(UNCOVER_DELAY_ON, false)

    fun uncoverDelayMs(context: Context): Int =
        if (uncoverDelayOn(context)) uncoverDelayChosen(context) else 0

    fun setUncoverDelayMs(context: Context, ms: Int) {
        prefs(context).edit().putInt(UNCOVER_DELAY_MS, ms.coerceIn(0, MAX_SENSOR_DELAY_MS)).apply()
    }

    fun setUncoverDelayOn(context: Context, on: Boolean) {
        val editor = prefs(context).edit().putBoolean(UNCOVER_DELAY_ON, on)
        // This mirrors cover. A stored 0 becomes 500ms when uncover is enabled.
        if (on && uncoverDelayChosen(context) == 0) editor.putInt(UNCOVER_DELAY_MS, 500)
        editor.apply()
    }

    fun on(context: Context): Boolean =
        prefs(context).getBoolean(ON, false)

    fun setOn(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(ON, on).apply()
    }

    /** Idle timeout in minutes, or 0 when idle blanking is off. */
    fun idleMinutes(context: Context): Float =
        if (idleOn(context)) idleMinutesChosen(context) else 0f

    /** The chosen idle duration: default 2 minutes, clamped 0.5..60.
     *  Independent of the ON toggle so enabling keeps the chosen value. */
    fun idleMinutesChosen(context: Context): Float {
        // The value is read through `all` rather than getFloat because getFloat throws
        // ClassCastException when the key holds an Int. This way 5 (Int) and 5.0f are both
        // accepted, and a missing key or a non-numeric value gives 2.
        val v = prefs(context).all[IDLE_MINUTES] as? Number ?: return DEFAULT_IDLE_MINUTES
        return when {
            // A non-positive value maps to the default rather than the 0.5 floor. Examples: -1
            // gives 2, 0.25 gives 0.5, and 90 gives 60.
            v.toFloat() <= 0f -> DEFAULT_IDLE_MINUTES   // a non-positive stored value falls back to the default
            else -> v.toFloat().coerceIn(MIN_MINUTES, MAX_MINUTES)
        }
    }

    fun setIdleMinutes(context: Context, minutes: Float) {
        // The setter clamps, so it never stores a non-positive duration. For example, 0 is stored
        // as 0.5.
        prefs(context).edit().putFloat(IDLE_MINUTES, minutes.coerceIn(MIN_MINUTES, MAX_MINUTES)).apply()
    }

    /** Whether idle blanking should actually arm. Independent of the chosen
     *  duration so switching the toggle off and on keeps your value. */
    fun idleOn(context: Context): Boolean {
        val p = prefs(context)
        // An explicit flag always wins over the stored duration.
        if (p.contains(IDLE_ON)) return p.getBoolean(IDLE_ON, true)
        // No explicit flag yet: a stored non-positive duration means off.
        val v = p.all[IDLE_MINUTES] as? Number ?: return true   // never set → on
        // Only reached when no flag is stored, so a stored duration of 0 or less still reads as
        // off.
        return v.toFloat() > 0f
    }

    fun setIdleOn(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(IDLE_ON, on).apply()
    }

    /** Number of wake taps, clamped to MIN_WAKE_TAPS..MAX_WAKE_TAPS. */
    fun wakeTaps(context: Context): Int =
        prefs(context).getInt(WAKE_TAPS, DEFAULT_WAKE_TAPS).coerceIn(MIN_WAKE_TAPS, MAX_WAKE_TAPS)

    fun setWakeTaps(context: Context, taps: Int) {
        prefs(context).edit()
            .putInt(WAKE_TAPS, taps.coerceIn(MIN_WAKE_TAPS, MAX_WAKE_TAPS)).apply()
    }

    // Exit delays per blanker (ms) — how long the screen stays blank after the
    // phone leaves a pocket / stops being idle. Defaults: proximity 1s; idle 1s.
    fun proximityEndDelayMs(context: Context): Int =
        prefs(context).getInt(PROXIMITY_END_DELAY_MS, DEFAULT_END_DELAY_MS).coerceIn(0, MAX_END_DELAY_MS)

    fun setProximityEndDelayMs(context: Context, ms: Int) {
        prefs(context).edit().putInt(PROXIMITY_END_DELAY_MS, ms.coerceIn(0, MAX_END_DELAY_MS)).apply()
    }

    fun idleEndDelayMs(context: Context): Int =
        prefs(context).getInt(IDLE_END_DELAY_MS, DEFAULT_END_DELAY_MS).coerceIn(0, MAX_END_DELAY_MS)

    fun setIdleEndDelayMs(context: Context, ms: Int) {
        prefs(context).edit().putInt(IDLE_END_DELAY_MS, ms.coerceIn(0, MAX_END_DELAY_MS)).apply()
    }

    /** Also the plugin's fallback for a missing "taps" argument. */
    const val DEFAULT_WAKE_TAPS = 3
    const val MIN_WAKE_TAPS = 2
    const val MAX_WAKE_TAPS = 10

    // Upper bound (ms) for the exit delays.
    const val MAX_END_DELAY_MS = 5000

    /** Also the plugin's fallback for a missing "ms" argument to the exit delay setters. */
    const val DEFAULT_END_DELAY_MS = 1000   // 1s exit delay for both blankers

    // Upper bound (ms) for the presence-sensor cover/uncover delay.
    const val MAX_SENSOR_DELAY_MS = 3000

    const val MAX_MINUTES = 60f

    const val MIN_MINUTES = 0.5f

    /** The idle duration when none is chosen. */
    const val DEFAULT_IDLE_MINUTES = 2f

    const val TAG = "TrulyPocketGuard"
}
