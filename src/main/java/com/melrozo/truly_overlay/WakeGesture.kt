package com.melrozo.truly_overlay

import android.view.MotionEvent
import kotlin.math.hypot

/**
 * Counts quick taps: [taps] taps in a row, each soon after the last and close to it, call
 * [onWake] once and start a new count. A slow or moved tap starts the count again.
 * With [lowerHalfOnly], only taps on the lower half of the screen count.
 */
class WakeGesture(
    private val dp: Float,
    var taps: Int,
    private val lowerHalfOnly: Boolean,
    private val onWake: () -> Unit,
) {
    private var count = 0
    private var lastAt = 0L
    private var lastX = 0f
    private var lastY = 0f

    fun reset() {
        count = 0
    }

    /** Takes every touch; a finger lifted is one tap. */
    fun onTouch(ev: MotionEvent, height: Int): Boolean {
        if (ev.actionMasked != MotionEvent.ACTION_UP) return true
        if (lowerHalfOnly && ev.y < height / 2f) {
            count = 0
            return true
        }
        val follows = count > 0 && ev.eventTime - lastAt <= MAX_GAP_MS &&
            hypot(ev.x - lastX, ev.y - lastY) <= MAX_MOVE_DP * dp
        count = if (follows) count + 1 else 1
        lastAt = ev.eventTime
        lastX = ev.x
        lastY = ev.y
        if (count >= taps) {
            count = 0
            onWake()
        }
        return true
    }

    companion object {
        /** Longest wait from one tap to the next. */
        const val MAX_GAP_MS = 500L

        /** Farthest one tap may land from the last. */
        const val MAX_MOVE_DP = 100f
    }
}
