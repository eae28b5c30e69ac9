package com.melrozo.truly_pocket_guard

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import com.melrozo.truly_overlay.OverlayWindows
import com.melrozo.truly_overlay.WakeGesture
import com.melrozo.truly_pocket_guard.PocketSettings.TAG
import java.util.Locale
import kotlin.math.abs

/**
 * The guard layer. [reason] says why it is up right now, or "none".
 * The layer itself is shown by [PocketGuardActivity].
 */
object PocketGuard {

    const val NONE = "none"
    const val POCKET = "pocket"
    const val IDLE = "idle"

    /** Why the guard is up, or "none". */
    var reason = NONE
        private set

    /**
     * True whenever any reason is set, even if no activity is on screen yet.
     */
    internal val wanted get() = reason != NONE

    /** The open box is for the pocket guard only, and only while it is up. */
    val openWhenUncovered get() = reason == POCKET && activity?.guard?.boxTicked == true

    /** Same for the idle guard. */
    val openAfterWake get() = reason == IDLE && activity?.guard?.boxTicked == true

    internal var onWake: () -> Unit = {}

    /**
     * Set and cleared by the activity itself; null means no guard window exists.
     */
    internal var activity: PocketGuardActivity? = null

    /**
     * Raise the guard for [why] and keep [wake] to run when it is lifted.
     * False if overlay windows are not allowed or the guard could not be
     * started.
     */
    fun show(context: Context, why: String, wake: () -> Unit): Boolean {
        // Stored before the early return, so a repeated call for the same reason still swaps in
        // the newest callback.
        onWake = wake
        // Already up for this reason: nothing to reopen.
        if (reason == why && activity != null) return true
        // Checked before reason is set, so a refusal leaves the previous reason in place.
        if (!OverlayWindows.allowed(context)) return false
        reason = why
        // The guard is already up, just for another reason. Swap the content
        // instead of closing and reopening.
        val running = activity
        // An activity that is finishing or already closing is not reused; a fresh one is launched
        // instead.
        if (running != null && !running.isFinishing && !running.closing) {
            // Cancels any close that an earlier hide() scheduled on this activity.
            running.cancelClose()
            running.guard?.setMode(why)
            return true
        }
        return launch(context)
    }

    /** Lower the guard and run [then] once it is gone. */
    fun hide(context: Context, immediate: Boolean = false, then: (() -> Unit)? = null) {
        if (reason == NONE) { then?.invoke(); return }
        // Kept because reason is cleared next and the delay depends on which guard was up.
        val lifted = reason
        // Cleared before the close starts, so wanted and ensureShown() see the guard as down
        // during the delay.
        reason = NONE
        val running = activity
        if (running != null) {
            // Each reason has its own delay before the guard closes.
            val delay = if (immediate) 0L else when (lifted) {
                IDLE -> PocketSettings.idleEndDelayMs(context)
                else -> PocketSettings.proximityEndDelayMs(context)
            }
            running.closeAfter(delay.toLong(), then)
        } else then?.invoke()
    }

    /**
     * Bring the guard back if it should be up but is not on screen.
     * False when nothing had to be done or the guard could not be started.
     */
    fun ensureShown(context: Context): Boolean {
        if (!wanted) return false
        val running = activity
        // An activity that is shown and not finishing needs nothing.
        if (running != null && running.shown && !running.isFinishing) return false
        Log.i(TAG, "guard not on screen: shown again")
        // Put the layer back in the mode of the current reason.
        if (running != null && !running.isFinishing) running.guard?.setMode(reason)
        return launch(context)
    }

    internal fun launch(context: Context): Boolean {
        return try {
            // NEW_TASK is required because the caller's context may not be an activity.
            context.startActivity(
                Intent(context.applicationContext, PocketGuardActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                            Intent.FLAG_ACTIVITY_NO_USER_ACTION or Intent.FLAG_ACTIVITY_NO_ANIMATION
                    )
            )
            true
        } catch (e: Exception) {
            // Fail loudly instead of pretending the guard is up.
            Log.w(TAG, "show guard: $e")
            // Resetting the reason stops ensureShown() from retrying a launch that just failed.
            reason = NONE
            false
        }
    }

    /**
     * The view drawn by the guard: a shaded screen with a title panel, a hint
     * line and an "Open Settings" toggle.
     */
    @SuppressLint("ViewConstructor")
    class GuardView(context: Context, onWake: () -> Unit) : View(context) {

        private val dp = context.resources.displayMetrics.density
        /**
         * Gives a haptic tick before running the wake callback; setMode() replaces the tap count
         * with the user setting.
         */
        private val wake = WakeGesture(dp, PocketSettings.DEFAULT_WAKE_TAPS, false) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            onWake()
        }

        // What the layer shows: the pocket alert or the idle guard.
        private var mode = POCKET

        // Non-zero while a closing countdown runs.
        private var endAt = 0L

        // Whether the "Open Settings" toggle is on.
        var boxTicked = false
            private set

        // Sizes are in sp so they follow the user's font scale.
        private fun sp(v: Float) = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, v, context.resources.displayMetrics,
        )

        private val pocketShade = Paint().apply {
            // Black at half strength.
            color = 0x80000000.toInt()
        }

        // A half-strength amber wash over an idle phone.
        private val idleShade = Paint().apply {
            color = 0x80FFC400.toInt()
        }

        /**
         * Path runs from the top point to the two shoulders at 0.8r, then curves down to the
         * bottom point.
         */
        private fun drawShield(canvas: Canvas, cx: Float, cy: Float, r: Float) {
            val outline = Path().apply {
                moveTo(cx, cy - r)
                lineTo(cx + r * 0.8f, cy - r * 0.62f)
                lineTo(cx + r * 0.8f, cy + r * 0.05f)
                quadTo(cx + r * 0.7f, cy + r * 0.8f, cx, cy + r)
                quadTo(cx - r * 0.7f, cy + r * 0.8f, cx - r * 0.8f, cy + r * 0.05f)
                lineTo(cx - r * 0.8f, cy - r * 0.62f)
                close()
            }
            // Solid white shield with a black edge.
            canvas.drawPath(outline, shield)
            // The edge is stroked after the fill so it stays on top.
            canvas.drawPath(outline, shieldEdge)
            // The mark inside is the Truly T.
            drawTrulyT(canvas, cx, cy + r * 0.05f, r * 0.62f)
        }

        private fun drawTrulyT(canvas: Canvas, cx: Float, cy: Float, s: Float) {
            val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = s * 0.30f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                // One gradient runs along the whole mark, so stem and bar share it.
                shader = LinearGradient(
                    cx, cy - s, cx + s * 0.6f, cy + s,
                    intArrayOf(trulyPink, trulyMagenta, trulyGold), null,
                    Shader.TileMode.CLAMP,
                )
            }
            // Vertical stem with the curl hooking off its foot.
            val stem = Path().apply {
                moveTo(cx - s * 0.10f, cy - s * 0.55f)
                lineTo(cx - s * 0.10f, cy + s * 0.45f)
                quadTo(cx - s * 0.10f, cy + s * 0.85f, cx + s * 0.45f, cy + s * 0.70f)
            }
            canvas.drawPath(stem, stroke)
            // Top bar across the stem.
            canvas.drawLine(cx - s * 0.50f, cy - s * 0.15f, cx + s * 0.35f, cy - s * 0.15f, stroke)
            // The sun, pale gold to orange.
            val dot = s * 0.22f
            val dotY = cy - s * 0.90f
            val sun = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = RadialGradient(
                    cx - s * 0.15f, dotY - dot * 0.3f, dot * 1.4f,
                    intArrayOf(0xFFFFF6C2.toInt(), 0xFFFFC24A.toInt(), 0xFFFF7A00.toInt()),
                    floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP,
                )
            }
            canvas.drawCircle(cx - s * 0.10f, dotY, dot, sun)
        }

        private val shield = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
        }

        private val shieldEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF000000.toInt()
            style = Paint.Style.STROKE
            strokeWidth = dp * 3f
            strokeJoin = Paint.Join.ROUND
        }

        private val trulyMagenta = 0xFFF03CF0.toInt()
        private val trulyPink = 0xFFFF6CFF.toInt()
        private val trulyGold = 0xFFFFC060.toInt()
        private val outlineColour = 0xFF000000.toInt()

        private val title = text(30f, bold = true)
        private val line = text(21f, bold = true)
        private val small = text(15f)

        // Dark panel behind each block of text.
        private val panel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xE6141414.toInt()
        }

        // The same panel over an idle phone, in a warm tone.
        private val idlePanel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xE6FF9A3D.toInt()
        }

        /**
         * Text is centred on x unless a caller changes the alignment.
         */
        private fun text(size: Float, bold: Boolean = false, colour: Int = 0xFFFFFFFF.toInt()) =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                setColor(colour)
                textSize = sp(size)
                textAlign = Paint.Align.CENTER
                typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }

        // The panel hugs the words instead of spanning the screen.
        private val panelPad get() = 20f * dp

        private fun drawPanel(canvas: Canvas, w: Float, top: Float, bottom: Float) {
            // Half the panel width is half the text plus one pad; w = 200 with dp = 1 gives half =
            // 120.
            val half = (w + panelPad * 2) / 2f
            val cx = width / 2f
            canvas.drawRoundRect(
                cx - half, top, cx + half, bottom, 18f * dp, 18f * dp,
                if (mode == IDLE) idlePanel else panel,
            )
        }

        /**
         * Capped at textRoom because drawOutlined shrinks wider text to that width, so the panel
         * matches the drawn text.
         */
        private fun widthOf(s: String, p: Paint) = minOf(p.measureText(s), textRoom)

        // Widest a line of text may be inside a panel.
        private val textRoom get() = width - 2 * panelPad - 24f * dp

        // Every word sits on a dark outline.
        private fun drawOutlined(canvas: Canvas, s: String, x: Float, y: Float, given: Paint) {
            // Left-aligned text measures its room from x to the right edge instead.
            val room = if (given.textAlign == Paint.Align.CENTER) textRoom
            else width - x - panelPad - 12f * dp
            val p = if (given.measureText(s) <= room || given.measureText(s) <= 0f) given
            // Shrink text that does not fit rather than clip it.
            else Paint(given).apply { textSize = given.textSize * room / given.measureText(s) }
            val border = Paint(p).apply {
                style = Paint.Style.STROKE
                // The outline is 16% of the text size and is drawn first; the fill covers its
                // inner half.
                strokeWidth = p.textSize * 0.16f
                strokeJoin = Paint.Join.ROUND
                color = outlineColour
                // Without this, a copied shader would tint the outline too.
                shader = null
            }
            canvas.drawText(s, x, y, border)
            canvas.drawText(s, x, y, p)
        }

        /**
         * About 38% down the screen plus 40 dp; the title panel, shield and title are placed
         * relative to it.
         */
        private val anchor get() = height * 0.382f + 40f * dp

        // Where the hint line and the toggle row sit.
        private val lineY get() = height * 0.52f
        private val boxRowY get() = height * 0.75f

        // A little slack around the box row so a finger does not need to be
        // dead on it.
        private val boxRowHalf get() = 30f * dp

        /**
         * Loaded once; null when the lookup fails, which makes the pocket alert fall back to the
         * shield.
         */
        private val appIcon: Drawable? by lazy {
            try {
                context.packageManager.getApplicationIcon(context.packageName)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Returns false when there is no icon, so the caller draws the shield.
         */
        private fun drawAppIcon(canvas: Canvas, cx: Float, cy: Float, r: Float): Boolean {
            val icon = appIcon ?: return false
            icon.setBounds((cx - r).toInt(), (cy - r).toInt(), (cx + r).toInt(), (cy + r).toInt())
            icon.draw(canvas)
            return true
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawRect(
                0f, 0f, width.toFloat(), height.toFloat(),
                if (mode == IDLE) idleShade else pocketShade,
            )

            val cx = width / 2f
            // A non-zero endAt switches every text to the countdown.
            val countingDown = endAt > 0L
            val left = if (countingDown) (endAt - SystemClock.uptimeMillis()).coerceAtLeast(0L) else 0L
            // Title, hint line and, for the pocket alert, where the sensor is.
            val top = if (countingDown) "Going in" else if (mode == POCKET) "Proximity Detected" else "Truly Pocket Dial Protector"
            // Rounds up to tenths: 1234 ms left gives ceil(12.34) / 10 = 1.3 s. Locale.ROOT keeps
            // the dot as the decimal point.
            val second = if (countingDown) String.format(Locale.ROOT, "%.1f s", Math.ceil(left / 100.0) / 10.0)
            else if (mode == POCKET) "Uncover the sensor" else "Tap the screen ${wake.taps} times quickly"
            val orient = if (countingDown) null else if (mode == POCKET) "(near top right corner)" else null

            val shieldR = 38f * dp
            val topW = maxOf(widthOf(top, title), shieldR * 2)
            drawPanel(canvas, topW, anchor - 206f * dp, anchor - 46f * dp)
            // The pocket alert shows the app icon; without one, and in idle
            // mode, the shield is drawn instead.
            if (mode != POCKET || !drawAppIcon(canvas, cx, anchor - 150f * dp, shieldR)) {
                drawShield(canvas, cx, anchor - 150f * dp, shieldR)
            }
            drawOutlined(canvas, top, cx, anchor - 62f * dp, title)
            if (orient == null) {
                // The panel follows the width of the words.
                val w = widthOf(second, line)
                drawPanel(canvas, w, lineY - 25f * dp, lineY + 25f * dp)
                // Subtracting half of ascent plus descent puts the text's vertical centre on
                // lineY.
                drawOutlined(canvas, second, cx, lineY - (line.descent() + line.ascent()) / 2f, line)
            } else {
                // Two lines: the hint and the sensor position share one panel.
                val w = maxOf(widthOf(second, line), widthOf(orient, small))
                drawPanel(canvas, w, lineY - 25f * dp, lineY + 49f * dp)
                drawOutlined(canvas, second, cx, lineY - (line.descent() + line.ascent()) / 2f, line)
                drawOutlined(
                    canvas,
                    orient,
                    cx,
                    lineY + 30f * dp - (small.descent() + small.ascent()) / 2f,
                    small,
                )
            }

            if (countingDown) {
                // Redraws every frame until the countdown reaches zero, then stops; the toggle row
                // stays hidden meanwhile.
                if (left > 0L) postInvalidateOnAnimation()
                return
            }
            // Panel behind the "Open Settings" toggle row.
            drawPanel(
                canvas,
                boxLabel.measureText(boxWords) + 16f * dp + 56f * dp,
                boxRowY - 30f * dp, boxRowY + 30f * dp,
            )
            drawBox(canvas)
        }

        // The "Open Settings" toggle.
        private val boxWords = "Open Settings"
        private val boxLabel = text(20f, bold = true).apply { textAlign = Paint.Align.LEFT }
        private val boxLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            style = Paint.Style.STROKE
            strokeWidth = 3f * dp
        }
        private val boxFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = trulyMagenta
        }
        // Black outline under the toggle, like the outline on the words.
        private val boxEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF000000.toInt()
            style = Paint.Style.STROKE
            strokeWidth = 6f * dp
        }

        private fun drawBox(canvas: Canvas) {
            val gap = 16f * dp
            val trackW = 56f * dp
            val trackH = 32f * dp
            val label = boxLabel.measureText(boxWords)
            // Centres the label, the gap and the track together as one row.
            val left = (width - (label + gap + trackW)) / 2f

            drawOutlined(canvas, boxWords, left, boxRowY - (boxLabel.descent() + boxLabel.ascent()) / 2f, boxLabel)

            val track = RectF(left + label + gap, boxRowY - trackH / 2f, left + label + gap + trackW, boxRowY - trackH / 2f + trackH)
            val radius = trackH / 2f
            // The 6 dp black stroke goes under the 3 dp white one, leaving a dark rim outside it.
            canvas.drawRoundRect(track, radius, radius, boxEdge)
            // Magenta track when on, grey when off.
            canvas.drawRoundRect(track, radius, radius, if (boxTicked) boxFill else trackOff)
            canvas.drawRoundRect(track, radius, radius, boxLine)
            // The thumb is 5 dp smaller than half the track height, so it sits inside the track.
            val thumbR = trackH / 2f - 5f * dp
            val thumbCx = if (boxTicked) track.right - trackH / 2f else track.left + trackH / 2f
            canvas.drawCircle(thumbCx, boxRowY, thumbR, thumb)
        }

        private val trackOff = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF555555.toInt() }
        private val thumb = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }

        override fun onTouchEvent(ev: MotionEvent): Boolean {
            // A countdown is running: touches are swallowed.
            if (endAt > 0L) return true

            // In idle mode, touches away from the toggle row go to the wake
            // gesture.
            if (mode == IDLE && abs(ev.y - boxRowY) > boxRowHalf) {
                return wake.onTouch(ev, height)
            }
            // A short tap on the toggle row flips it.
            if (ev.actionMasked == MotionEvent.ACTION_UP &&
                abs(ev.y - boxRowY) <= boxRowHalf &&
                ev.eventTime - ev.downTime < 500L
            ) {
                boxTicked = !boxTicked
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                invalidate()
            }
            // Every touch is consumed, so nothing reaches the windows below.
            return true
        }

        /**
         * Switch this view to [why] and drop any earlier state.
         */
        fun setMode(why: String) {
            endAt = 0L
            mode = why
            boxTicked = false
            // Re-read on each switch, so a changed setting applies the next time the guard is
            // raised.
            wake.taps = PocketSettings.wakeTaps(context)
            wake.reset()
            // Spoken by accessibility services in place of the drawn text.
            contentDescription =
                if (why == POCKET) "Proximity detected. Uncover the sensor, near the top right corner."
                else "Truly Pocket Dial Protector. Tap the screen ${wake.taps} times quickly."
            invalidate()
        }

        fun countdown(ms: Long) {
            // Uses uptimeMillis, the clock onDraw subtracts from.
            endAt = SystemClock.uptimeMillis() + ms
            invalidate()
        }
    }
}
