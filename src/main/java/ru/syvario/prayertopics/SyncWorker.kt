/*
 * Runs a background sync about every six hours while a network is connected. It fetches topics
 * through TopicsSync, notifies about new needs, then refreshes the widget and reschedules all
 * reminders. On a sync error it asks WorkManager to retry and skips the later steps.
 */
package ru.syvario.prayertopics

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class SyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val result = TopicsSync.sync(applicationContext)
        // With retry here, neither the widget nor the alarms are refreshed until a later attempt
        // succeeds.
        if (result.error != null) return Result.retry()

        if (result.newNeeds.isNotEmpty()) notifyNeeds(applicationContext, result.newNeeds)

        // Update the widget and re-plan reminders.
        PrayerWidget.updateAll(applicationContext)
        ReminderScheduler.scheduleAll(applicationContext)
        return Result.success()
    }

    companion object {
        private const val NAME = "prayer-sync"

        fun schedule(c: Context) {
            val work = PeriodicWorkRequest.Builder(SyncWorker::class.java, 6, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // KEEP leaves an already enqueued request under this name in place, so calling
            // schedule again does not reset its period.
            WorkManager.getInstance(c).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.KEEP, work
            )
        }

        fun notifyNeeds(c: Context, fresh: List<JSONObject>) {
            if (!Store.settings(c).optBoolean("needsOn", true)) return
            // Example: three needs give the "needs_new" text formatted with 3 and one bullet line
            // per title; a single need shows its title and text on two lines, and trim drops the
            // trailing newline when the text is empty.
            val title = if (fresh.size == 1) Texts.get(c, "need_new")
            else String.format(Texts.get(c, "needs_new"), fresh.size)
            val text = if (fresh.size == 1) {
                fresh[0].optString("title") + "\n" + fresh[0].optString("text")
            } else {
                fresh.joinToString("\n") { "• " + it.optString("title") }
            }
            Notifier.show(c, Notifier.ID_NEEDS, title, text.trim(), Notifier.CHANNEL_NEEDS, "prayertopics://needs")
        }
    }
}
