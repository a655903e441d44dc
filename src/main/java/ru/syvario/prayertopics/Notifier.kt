/*
 * Creates the app's notification channels and posts or cancels notifications whose tap opens
 * MainActivity, optionally carrying a deep-link URI as intent data. Both show and showFast call
 * ensureChannels before building, so the target channel exists. Both return silently when the
 * manager is missing or notifications are disabled. The notification id is also the PendingIntent
 * request code, so each id keeps its own tap action, and posting again with the same id replaces
 * the earlier notification. The fast notification always uses ID_FAST, so cancel(c, ID_FAST) is
 * how callers remove it.
 */
package ru.syvario.prayertopics

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

object Notifier {
    const val CHANNEL_MAIN = "prayer_main"
    const val CHANNEL_SILENT = "prayer_silent"
    const val CHANNEL_PERSONAL = "prayer_personal"
    const val CHANNEL_NEEDS = "prayer_needs"
    const val CHANNEL_FAST = "prayer_fast"
    /** Постоянное уведомление поста. */
    const val ID_FAST = 900
    const val ID_NEEDS = 901

    /**
     * Safe to call on every post. Android does not change the importance or sound of a channel
     * that already exists, so the settings built here only take effect the first time each channel
     * is created.
     */
    fun ensureChannels(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        val main = NotificationChannel(CHANNEL_MAIN, c.getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_DEFAULT)
            .apply { description = c.getString(R.string.channel_desc) }
        // Low importance together with no sound or vibration lets reminders routed here appear
        // without interrupting the user.
        val silent = NotificationChannel(CHANNEL_SILENT, c.getString(R.string.channel_silent_name),
                NotificationManager.IMPORTANCE_LOW).apply {
            setSound(null, null); enableVibration(false)
        }
        val personal = NotificationChannel(CHANNEL_PERSONAL,
                c.getString(R.string.channel_personal_name), NotificationManager.IMPORTANCE_DEFAULT)
        val needs = NotificationChannel(CHANNEL_NEEDS,
                c.getString(R.string.channel_needs_name), NotificationManager.IMPORTANCE_DEFAULT)
        // The fast channel is quiet and shows no badge because it carries one long-lived ongoing
        // notification rather than alerts.
        val fast = NotificationChannel(CHANNEL_FAST, c.getString(R.string.channel_fast_name),
                NotificationManager.IMPORTANCE_LOW).apply {
            setSound(null, null); enableVibration(false); setShowBadge(false)
        }
        nm.createNotificationChannels(listOf(main, silent, personal, needs, fast))
    }

    /**
     * Builds the tap action for a notification. The request code is the notification id, and
     * FLAG_UPDATE_CURRENT refreshes that PendingIntent when the same id is posted again.
     * FLAG_IMMUTABLE is set because recent Android versions require an explicit mutability flag.
     */
    private fun openIntent(c: Context, id: Int, link: String?): PendingIntent {
        val intent = Intent(c, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // A null link leaves the intent without data, so MainActivity is started without a URI.
        if (link != null) intent.data = Uri.parse(link)
        return PendingIntent.getActivity(c, id, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun show(c: Context, id: Int, title: String, text: String,
             channel: String, link: String? = null) {
        ensureChannels(c)
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        // This is false when the user has blocked notifications or the runtime permission is
        // missing, so nothing is built or posted in that case.
        if (!nm.areNotificationsEnabled()) return
        // The collapsed view shows the text on one line, and BigTextStyle lets the same text
        // expand to several lines, such as a bulleted list. Auto-cancel removes the notification
        // once it is tapped.
        val n = Notification.Builder(c, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF2F4558.toInt())
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(openIntent(c, id, link))
            .setAutoCancel(true)
            .build()
        // If the permission is revoked between the check above and this call, the notification is
        // dropped instead of crashing the caller.
        try { nm.notify(id, n) } catch (e: SecurityException) { /* runtime permission narrowed */ }
    }

    /** Постоянная плашка поста с таймером, идущим от startMs. */
    fun showFast(c: Context, startMs: Long, timeText: String, topic: String) {
        ensureChannels(c)
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        if (!nm.areNotificationsEnabled()) return
        // The "fast_since" template is expected to take one string argument. With topic "X" the
        // text becomes the formatted running line followed by " · X"; a blank topic adds nothing.
        val running = String.format(Texts.get(c, "fast_since"), timeText)
        val text = running + if (topic.isNotBlank()) " · $topic" else ""
        // setWhen with setUsesChronometer makes the system display a timer that counts up from
        // startMs by itself, so the notification does not need reposting to tick. Because it is
        // ongoing, the user cannot swipe it away.
        val n = Notification.Builder(c, CHANNEL_FAST)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF2F4558.toInt())
            .setContentTitle(Texts.get(c, "fast_running"))
            .setContentText(text)
            .setWhen(startMs)
            .setUsesChronometer(true)
            .setShowWhen(true)
            .setOngoing(true)
            .setContentIntent(openIntent(c, ID_FAST, "prayertopics://fast"))
            .build()
        try { nm.notify(ID_FAST, n) } catch (e: SecurityException) { /* permission narrowed */ }
    }

    /**
     * Removes the notification with this id; calling it for an id that is not showing has no
     * effect.
     */
    fun cancel(c: Context, id: Int) {
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        nm.cancel(id)
    }
}
