// Stand-in for androidx.core's NotificationCompat (not served here): builds through the
// framework's Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.os.Build

object NotificationCompat {
    const val PRIORITY_LOW = -1
    const val CATEGORY_SERVICE = Notification.CATEGORY_SERVICE

    @Suppress("DEPRECATION")
    class Builder(context: Context, channelId: String) {
        private val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channelId)
            else Notification.Builder(context)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence) = apply { builder.setContentText(text) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setCategory(category: String) = apply { builder.setCategory(category) }

        /** Android 12 and later only; before that the note keeps its channel's sound. */
        fun setSilent(silent: Boolean) = apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setSilent(silent)
        }

        fun build(): Notification = builder.build()
    }
}
