/*
 * Turns incoming Firebase Cloud Messaging data payloads into a system notification, taking "title"
 * and "message" from the data map and falling back to string resources when either is missing or
 * empty. On Android O and later, both onMessageReceived and onNewToken create the CHANNEL_ID2
 * channel if it is absent, so a push can be shown whichever of them runs first. Every notification
 * is posted with id 0, so a new push replaces the one still on screen instead of adding another.
 */
package jp.gardera.takelab.twitmorus.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import jp.gardera.takelab.twitmorus.R
import jp.gardera.takelab.twitmorus.util.StringUtil

/**
 * Push通知を受信するサービス
 * onMessageReceived
 */
class TwitMorseFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * CHANNEL_ID2 is the id that both methods create and post to, so its value must stay the same
     * in both places.
     */
    companion object{
        private const val CHANNEL_ID1 = "jp.gardera.takelab.twitmorus.service.fcm.firebase_notification1"
        private const val CHANNEL_ID2 = "jp.gardera.takelab.twitmorus.service.fcm.firebase_notification2"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        //Push通知を受信する
        val data = remoteMessage.data
        // A key that is absent from the data map gives null, and both null and "" select the
        // default resource string.
        val title = if (!StringUtil.isNullOrEmpty(data["title"])) {
            data["title"]
        } else {
            getString(R.string.notification_default_title)
        }

        val message = if (!StringUtil.isNullOrEmpty(data["message"])) {
            data["message"]
        } else {
            getString(R.string.notification_default_message)
        }

        // バージョンを判別してNotificationのBuilderを作成
        val notificationBuilder = if (android.os.Build.VERSION_CODES.O <= android.os.Build.VERSION.SDK_INT) {
            // On Android O and later a notification posted to a channel that does not exist is not
            // shown, and onNewToken, which also creates it, may not have run for this install.
            val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (notificationManager.getNotificationChannel(CHANNEL_ID2) == null) {
                notificationManager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID2, "プッシュ通知用のチャンネルです", NotificationManager.IMPORTANCE_HIGH)
                )
            }
            NotificationCompat.Builder(this, CHANNEL_ID2)
        } else {
            // Before O there are no channels, so the builder is created without a channel id.
            NotificationCompat.Builder(this)
        }
        // The small icon is required for the notification to post; the color only tints it on
        // versions that support tinting.
        val notification = notificationBuilder
            .setSmallIcon(R.drawable.notification_twitmorse_white_gray)
            .setColor(ContextCompat.getColor(this, R.color.design_default_color_primary))
            .setContentTitle(title)
            .setContentText(message)
            .build()

        (this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(0, notification)
    }

    /**
     * The token itself is neither logged nor stored here; the method only records that a token
     * arrived and makes sure the channel exists.
     */
    override fun onNewToken(instanceToken: String) {
        //トークン取得時
        Log.i("FCM Token", "token received")

        val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // NotificationChannel
        if (android.os.Build.VERSION_CODES.O <= android.os.Build.VERSION.SDK_INT) {
            // The channel is built with the same id, name and importance as in onMessageReceived,
            // so whichever method runs first creates an identical channel.
            if (notificationManager.getNotificationChannel(CHANNEL_ID2) == null) {
                notificationManager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID2, "プッシュ通知用のチャンネルです",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
            }
        }
    }
}
