/*
 * Stand-in for androidx.work (androidx.work:work-runtime), which the registries here don't serve.
 * Only the members that SyncWorker calls. There is one WorkManager per app. A periodic request
 * creates its worker with (Context, WorkerParameters) and runs it once per interval while its
 * network constraint holds (ConnectivityManager says the network is connected); after
 * Result.retry() it runs again after an exponential backoff. Timing goes through the main Looper,
 * so under Robolectric moving the clock on runs the work.
 */
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

enum class ExistingPeriodicWorkPolicy { KEEP }

enum class NetworkType { CONNECTED }

class Constraints private constructor(val requiredNetworkType: NetworkType?) {
    class Builder {
        private var network: NetworkType? = null

        fun setRequiredNetworkType(type: NetworkType): Builder = apply { network = type }

        fun build() = Constraints(network)
    }
}

class PeriodicWorkRequest private constructor(
    val workerClass: Class<out CoroutineWorker>, val intervalMs: Long, val constraints: Constraints,
) {
    class Builder(
        private val workerClass: Class<out CoroutineWorker>, private val interval: Long, private val unit: TimeUnit,
    ) {
        private var constraints = Constraints.Builder().build()

        fun setConstraints(c: Constraints): Builder = apply { constraints = c }

        /**
         * Any interval is kept, while WorkManager raises intervals below 15 minutes to 15.
         */
        fun build() = PeriodicWorkRequest(workerClass, unit.toMillis(interval), constraints)
    }
}

class WorkerParameters internal constructor()

abstract class CoroutineWorker(context: Context, params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext

    abstract suspend fun doWork(): Result

    class Result private constructor(val retry: Boolean) {
        companion object {
            fun success() = Result(false)
            fun retry() = Result(true)
        }
    }
}

class WorkManager private constructor(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private val unique = HashMap<String, PeriodicWorkRequest>()

    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        if (policy == ExistingPeriodicWorkPolicy.KEEP && name in unique) return
        unique[name] = request
        // The first run waits a full interval here, unlike WorkManager, which runs new periodic
        // work as soon as its constraints allow.
        handler.postDelayed({ run(name, request, 0) }, request.intervalMs)
    }

    private fun run(name: String, request: PeriodicWorkRequest, attempt: Int) {
        if (unique[name] !== request) return
        if (!constraintsMet(request.constraints)) {
            // Unmet constraints cost a whole interval in this stub, while WorkManager starts the
            // work once the network comes up.
            handler.postDelayed({ run(name, request, 0) }, request.intervalMs)
            return
        }
        val worker = request.workerClass
            .getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters())
        // doWork runs blocking on the main Looper here, not on Dispatchers.Default as in
        // CoroutineWorker.
        val result = runBlocking { worker.doWork() }
        if (result.retry) {
            val backoff = minOf(BACKOFF_MS shl minOf(attempt, 20), MAX_BACKOFF_MS)
            handler.postDelayed({ run(name, request, attempt + 1) }, backoff)
        } else {
            handler.postDelayed({ run(name, request, 0) }, request.intervalMs)
        }
    }

    @Suppress("DEPRECATION")
    private fun constraintsMet(c: Constraints): Boolean {
        if (c.requiredNetworkType != NetworkType.CONNECTED) return true
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return cm.activeNetworkInfo?.isConnected == true
    }

    companion object {
        private const val BACKOFF_MS = 30_000L
        private val MAX_BACKOFF_MS = TimeUnit.HOURS.toMillis(5)
        private var instance: WorkManager? = null

        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            instance?.takeIf { it.context === app }?.let { return it }
            return WorkManager(app).also { instance = it }
        }
    }
}
