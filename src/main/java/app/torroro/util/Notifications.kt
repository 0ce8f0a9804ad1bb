/*
 * Builds and posts the app's notifications on two channels: a minimal-importance one for a
 * persistent background notice and a high-importance one for hits on saved places. createChannels
 * has to run before posting, because the builders only reference the channel ids. The ongoing
 * notice always uses id 1 and remembers its last text in ongoingText.
 */
package app.torroro.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import app.torroro.R
import app.torroro.data.NoteEntity

object Notifications {
    const val CHANNEL_ONGOING = "torroro_ongoing"
    const val CHANNEL_HIT = "torroro_hit"
    const val ONGOING_ID = 1
    /**
     * Last text given to buildOngoing. It starts as a default and is reused whenever a caller
     * passes no text.
     */
    private var ongoingText: String = "Bevakar plats var 10:e sekund."

    /**
     * Calling this again with the same ids does not create duplicate channels.
     */
    fun createChannels(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ONGOING, "Bevakning", NotificationManager.IMPORTANCE_MIN)
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_HIT, "Träffar", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /**
     * The default argument is read at call time, so an omitted text yields the most recently
     * stored text. Storing the text first lets the text from updateOngoing carry over to later
     * builds.
     */
    fun buildOngoing(ctx: Context, text: String = ongoingText): Notification {
        ongoingText = text
        return NotificationCompat.Builder(ctx, CHANNEL_ONGOING)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Torroro kör i bakgrunden")
            .setContentText(text)
            .setOngoing(true)
            .build()
    }

    /**
     * Posting under ONGOING_ID replaces the existing ongoing notice in place instead of adding a
     * second one.
     */
    fun updateOngoing(ctx: Context, text: String) {
        val noti = buildOngoing(ctx, text)
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(ONGOING_ID, noti)
    }

    fun showHit(ctx: Context, note: NoteEntity) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The collapsed view shows the first 80 characters, and the expanded view shows the full
        // text plus coordinates. The id is note.id converted to Int and then raised to at least 2.
        // For example, note 7 posts as 7, while notes 0 and 1 both post as 2 and replace each
        // other.
        val n = NotificationCompat.Builder(ctx, CHANNEL_HIT)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Torroro – sparad plats")
            .setContentText(note.text.take(80))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("${note.text}\n(${note.lat}, ${note.lon})")
            )
            .setAutoCancel(true)
            .build()
        // Id under 2 skulle krocka med den pågående notisen
        nm.notify(note.id.toInt().coerceAtLeast(2), n)
    }
}

fun showInAppNotification(msg: String) {
}
