/*
 * Runs a scheduled update check on a background thread, using the stored session's API URL when
 * one exists and a fixed URL otherwise.
 */
package mx.lanrilix.training.data

import android.app.job.JobParameters
import android.app.job.JobService
import mx.lanrilix.training.VnTrainingApplication

class UpdateCheckJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            val app = application as VnTrainingApplication
            val auth = app.trainingSessionStore.load()
            val apiUrl = auth?.apiUrl ?: "https://training.example/public-api.php"
            AppDistribution.check(this, apiUrl)
            // false means this run completed and needs no retry.
            jobFinished(params, false)
        }.start()
        // true keeps the job alive until jobFinished is called from the thread.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
