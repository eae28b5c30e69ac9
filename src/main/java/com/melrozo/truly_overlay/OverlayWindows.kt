package com.melrozo.truly_overlay

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.provider.Settings

/**
 * What the system lets an overlay do, and what is going on under it.
 */
object OverlayWindows {

    /** Whether the app may draw over other apps; always true before Android 6. */
    fun allowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)

    /** Whether a phone or VoIP call is going on, as the audio mode tells. */
    fun callGoingOn(context: Context): Boolean {
        val mode = (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.mode
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
    }
}
