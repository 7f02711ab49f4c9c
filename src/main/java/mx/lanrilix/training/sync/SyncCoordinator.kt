package mx.lanrilix.training.sync

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import mx.lanrilix.training.VnTrainingApplication

object SyncCoordinator {
    /**
     * A fixed ID means each schedule call replaces the earlier job instead of adding another.
     */
    private const val JOB_ID = 24091

    /** Safe to call repeatedly; duplicate persisted jobs replace each other. */
    fun schedule(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(context, SyncJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build(),
        )
    }

    /** Schedules the sync job and, when the network has internet access, syncs right away. */
    fun kick(context: Context) {
        schedule(context)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // With no usable network the immediate sync is skipped; the job scheduled above still
        // covers it.
        val network = connectivity.activeNetwork ?: return
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return
        val app = context.applicationContext as VnTrainingApplication
        // The sync does network and database work, so it runs off the caller's thread.
        Thread {
            val needsRetry = SyncEngine.run(app)
            // A failed run schedules again, which restarts the job and its backoff.
            if (needsRetry) schedule(app)
            // Immediate feedback; JobService broadcasts again for the persisted path.
            app.sendBroadcast(
                Intent(SyncJobService.ACTION_SYNC_FINISHED).setPackage(app.packageName),
            )
        }.start()
    }
}
