/*
 * Builds the notification that download work shows and later cancels it. createNotification only
 * builds and returns the notification, leaving it to the caller to post it under ID. It stores the
 * application context, which finish later uses to cancel ID without needing a context of its own.
 * One shared instance is meant to be used through the companion object.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.air.caster.R

/** The notification a running download shows (id 23426, the worker's foreground notification). */
class DownloadNotifications {
    private var context: Context? = null

    /** Null when the user has turned the app's notifications off. */
    fun createNotification(ongoing: Boolean, context: Context): Notification? {
        // The application context is kept instead of the given one, so finish() does not hold on
        // to an activity.
        this.context = context.applicationContext
        // When notifications are off, this returns before any channel is made and leaves null to
        // the caller.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O on. Creating an existing channel again only
            // updates its name, so running this on every call is harmless.
            context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.downloads), NotificationManager.IMPORTANCE_LOW))
        }
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(context.getString(R.string.downloads))
            .setOngoing(ongoing)
            .build()
    }

    fun finish() {
        // Before any createNotification call the stored context is null, so finish() does nothing.
        context?.let { NotificationManagerCompat.from(it).cancel(ID) }
    }

    companion object {
        private const val CHANNEL = "downloads"
        const val ID = 23426
        val instance = DownloadNotifications()
    }
}
