// Stand-in for androidx.core's ContextCompat (not served here): hands on to the framework.
package androidx.core.content

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler

object ContextCompat {
    const val RECEIVER_EXPORTED = Context.RECEIVER_EXPORTED

    fun startForegroundService(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
        else context.startService(intent)
    }

    fun registerReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter, flags: Int): Intent? =
        registerReceiver(context, receiver, filter, null, null, flags)

    /** The export flags count from Android 13 on; before that every receiver is exported. */
    fun registerReceiver(
        context: Context, receiver: BroadcastReceiver, filter: IntentFilter,
        permission: String?, scheduler: Handler?, flags: Int,
    ): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, permission, scheduler, flags)
        } else {
            context.registerReceiver(receiver, filter, permission, scheduler)
        }
}
