package de.telneria.android.st2u.device

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import de.telneria.android.st2u.Notification

interface IUnlockNotificationsManager {
    fun isTurnedOff(): Boolean

    fun send(notification: Notification)
}

/**
 * Posts the unlock notifications on a channel of their own. They are off when the SDK was set up
 * without them or the app's notifications are switched off.
 */
class UnlockNotificationsManager(
    private val context: Context,
    private val enabled: Boolean
) : IUnlockNotificationsManager {

    private val notificationManager = context.getSystemService(NotificationManager::class.java)!!

    override fun isTurnedOff(): Boolean = !enabled || !notificationManager.areNotificationsEnabled()

    override fun send(notification: Notification) {
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
        )
        notificationManager.notify(
            notification.notificationId,
            android.app.Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(notification.title)
                .setContentText(notification.message)
                .setAutoCancel(true)
                .build()
        )
    }

    private companion object {
        const val CHANNEL_ID = "secure_unlock"
        const val CHANNEL_NAME = "Unlock"
    }
}
