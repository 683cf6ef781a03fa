/*
 * Tests `TwitMorseFirebaseMessagingService` by calling it directly. Robolectric creates the
 * service, and each test hands it a built `RemoteMessage` or new tokens. The notification posted,
 * and its channel, are then read back through the `NotificationManager`'s shadow.
 */
package jp.gardera.takelab.twitmorus.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import jp.gardera.takelab.twitmorus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val service = Robolectric.buildService(TwitMorseFirebaseMessagingService::class.java).create().get()
    private val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * `single()` throws unless exactly one notification was posted, so every check also proves
     * nothing was posted twice.
     */
    private fun shown(): Notification = shadowOf(manager).allNotifications.single()

    @Test
    fun messageBecomesANotificationWithItsTitleAndMessage() {
        service.onMessageReceived(RemoteMessage.Builder("app").addData("title", "お知らせ").addData("message", "新機能").build())
        assertEquals("お知らせ", shown().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("新機能", shown().extras.getString(Notification.EXTRA_TEXT))
        // its channel exists though no token has come yet
        assertNotNull(manager.getNotificationChannel(shown().channelId))
    }

    @Test
    fun missingOrEmptyTextsFallBackToTheDefaultStrings() {
        // The title is present but empty, and the message key is absent. Both cases must fall back
        // to the default strings.
        service.onMessageReceived(RemoteMessage.Builder("app").addData("title", "").build())
        assertEquals(service.getString(R.string.notification_default_title), shown().extras.getString(Notification.EXTRA_TITLE))
        assertEquals(service.getString(R.string.notification_default_message), shown().extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun newTokenCreatesTheNotificationChannelOnce() {
        service.onNewToken("token-1")
        service.onNewToken("token-2")
        // Two tokens in a row must still leave just one channel.
        assertEquals(1, manager.notificationChannels.size)
    }
}
