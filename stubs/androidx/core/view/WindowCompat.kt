// Stand-in for androidx.core's window and insets helpers (not served here): hands on to the
// framework's WindowInsetsController on Android 11 and later; before that it leaves the window
// and its bars as they are.
package androidx.core.view

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

object WindowCompat {
    @Suppress("DEPRECATION")
    fun setDecorFitsSystemWindows(window: Window, fits: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(fits)
    }
}

class WindowInsetsCompat {
    object Type {
        fun systemBars(): Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) WindowInsets.Type.systemBars() else 0
    }
}

class WindowInsetsControllerCompat(private val window: Window, @Suppress("UNUSED_PARAMETER") view: View) {
    private val controller: WindowInsetsController? get() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.insetsController else null

    var systemBarsBehavior: Int
        get() = controller?.systemBarsBehavior ?: 0
        set(value) { controller?.systemBarsBehavior = value }

    fun hide(types: Int) {
        controller?.hide(types)
    }

    companion object {
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = 2
    }
}
