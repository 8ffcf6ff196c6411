package com.sytenia.background

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.v4.app.NotificationCompat

private const val CHANNEL_ID = "background_services"

/**
 * Builds the notifications of the background services on their own channel.
 */
class Notifier(private val context: Context) {
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Returns the notification the caller posts under [id]; [block] may adjust the builder first.
     */
    fun createNotification(
        id: Int,
        text: String,
        block: NotificationCompat.Builder.() -> Unit
    ): Notification {
        // Channels exist from API 26; creating an existing channel again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW
            )
            notificationManager.createNotificationChannel(channel)
        }

        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .apply(block)
            .build()
    }
}
