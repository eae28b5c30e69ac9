/*
 * Shows the guard view full screen above the lock screen with system bars hidden, and swallows the
 * back key and the predictive back gesture. On create it registers itself in PocketGuard.activity,
 * and on destroy it clears that field. PocketGuard ends the guard through closeAfter, cancelClose
 * and close, which set the closing flag. Leaving the screen, or being destroyed without that flag,
 * calls PocketGuard.launch again while PocketGuard.wanted is true.
 */
package com.melrozo.truly_pocket_guard

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * The guard surface. Full-screen, shown above the keyguard, with the system bars hidden.
 * Hosts the [PocketGuard.GuardView]. Normally closed via [PocketGuard]; unmanaged
 * destruction re-launches it while the guard is still wanted.
 */
internal class PocketGuardActivity : Activity() {

    /**
     * onDestroy clears every callback on this handler, which drops a pending delayed close and the
     * onStop relaunch check.
     */
    private val main = Handler(Looper.getMainLooper())
    private var pendingClose: Runnable? = null
    /**
     * Run once by close after finish; cancelClose drops it so a cancelled countdown never fires
     * it.
     */
    private var afterClose: (() -> Unit)? = null

    /**
     * Set only by close and never reset; it blocks relaunch in onStop, onUserLeaveHint and
     * onDestroy.
     */
    internal var closing = false
        private set
    /**
     * True between onStart and onStop.
     */
    internal var shown = false
        private set
    internal var guard: PocketGuard.GuardView? = null
        private set

    override fun onStart() {
        super.onStart()
        shown = true
    }

    
    @Deprecated(message = "Back does nothing here.")
    @Suppress("DEPRECATION")
    override fun onBackPressed() { /* nothing */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launch that arrives after the guard is no longer wanted finishes at once without
        // registering itself.
        if (!PocketGuard.wanted) {
            close()
            return
        }
        PocketGuard.activity = this

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true) // guard appears above the keyguard
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // A wake on the view is forwarded to PocketGuard.onWake, and the view's mode comes from
        // PocketGuard.reason.
        val g = PocketGuard.GuardView(this) { PocketGuard.onWake() }.also { it.setMode(PocketGuard.reason) }
        guard = g
        setContentView(g)
        hideBars()

        /* Block the predictive back gesture */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // An empty callback at overlay priority consumes the gesture so nothing happens.
            val cb = OnBackInvokedCallback { }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_OVERLAY, cb
            )
            backCallback = cb
        }
    }

    private fun hideBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // Swiping brings the bars back only briefly before they hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun onResume() {
        super.onResume()
        // While a countdown close is pending, it is left to finish instead of closing early.
        if (!PocketGuard.wanted && pendingClose == null) {
            close()
            return
        }
        hideBars()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the bars again when focus comes back, since they may have been revealed meanwhile.
        if (hasFocus) hideBars()
    }

    /* Swallow the back key */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onStop() {
        super.onStop()
        shown = false
        // A stop without a managed close, a finish or a configuration change is checked after 100
        // ms, and the guard relaunches only if this instance is still registered and still wanted.
        if (!closing && !isFinishing && !isChangingConfigurations) {
            main.postDelayed({
                if (PocketGuard.activity === this && PocketGuard.wanted && !closing) {
                    PocketGuard.launch(this)
                }
            }, 100)
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Home or recents relaunches the guard at once.
        if (!closing && PocketGuard.wanted) PocketGuard.launch(this)
    }

    /* Close after delay if not cancelled (animate countdown) */
    internal fun closeAfter(ms: Long, then: (() -> Unit)?) {
        // Drops any earlier timer and callback, so only the latest call's callback can run.
        cancelClose()
        afterClose = then
        // For example, closeAfter(0, cb) closes and runs cb now, while closeAfter(3000, cb) shows
        // a 3 s countdown and then closes.
        if (ms <= 0) {
            close()
            return
        }
        guard?.countdown(ms)
        pendingClose = Runnable { close() }
        main.postDelayed(pendingClose!!, ms)
    }

    /* Cancel pending closing */
    internal fun cancelClose() {
        pendingClose?.let { main.removeCallbacks(it) }
        pendingClose = null
        afterClose = null
    }

    /* Finish current activity and invoke pending callback */
    internal fun close() {
        // Repeated calls do nothing after the first.
        if (closing) return
        closing = true
        pendingClose = null
        @Suppress("DEPRECATION") window.setWindowAnimations(0)
        // With no window animation and zero alpha, the guard disappears without fading.
        window.attributes = window.attributes.also { it.alpha = 0f } // instant vanish
        finish()
        // The callback is read and cleared before it is invoked, so a re-entrant close cannot run
        // it twice.
        val cb = afterClose
        afterClose = null
        cb?.invoke()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            @Suppress("DEPRECATION") overridePendingTransition(0, 0)
        }
    }

    /* Main thread cleanup and bookkeeping before full destroy */
    override fun onDestroy() {
        main.removeCallbacksAndMessages(null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback?.let { onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it) }
        }
        // Computed before PocketGuard.activity is cleared; a system-driven destroy of the
        // registered instance relaunches the guard with the application context.
        val unmanaged = !closing && PocketGuard.activity === this
        if (PocketGuard.activity === this) PocketGuard.activity = null
        super.onDestroy()
        if (unmanaged && PocketGuard.wanted) PocketGuard.launch(applicationContext)
    }

    /**
     * Set only on API 33 and above.
     */
    private var backCallback: OnBackInvokedCallback? = null
}
