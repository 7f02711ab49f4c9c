/*
 * Runs SyncEngine on its own thread when the scheduler starts the job, with a volatile flag that
 * onStopJob sets so the engine can stop between chunks. After the pass it broadcasts
 * ACTION_SYNC_FINISHED inside the app package and reports whether to reschedule.
 */
package mx.lanrilix.training.sync

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import mx.lanrilix.training.VnTrainingApplication

class SyncJobService : JobService() {
    @Volatile private var cancelled = false

    override fun onStartJob(params: JobParameters): Boolean {
        cancelled = false
        Thread {
            val app = application as VnTrainingApplication
            val needsRetry = SyncEngine.run(app) { cancelled }
            sendBroadcast(Intent(ACTION_SYNC_FINISHED).setPackage(packageName))
            jobFinished(params, needsRetry)
        }.start()
        // True keeps the job open until jobFinished is called from the worker thread.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        cancelled = true
        // True asks the scheduler to reschedule the stopped job.
        return true
    }

    companion object {
        const val ACTION_SYNC_FINISHED = "mx.lanrilix.training.SYNC_FINISHED"
    }
}
