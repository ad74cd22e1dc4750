/*
 * Background job that refreshes the cached list of download sites. schedule registers a persisted
 * job with JobScheduler under a fixed id, and cancel removes it by that id. When the system starts
 * the job, a coroutine compares the server's last-modified value with the stored one and downloads
 * the list only when they differ. It then caches the list, stores the new value and tells
 * listeners through a local broadcast. The job is reported finished once the coroutine body ends,
 * and stopping the job cancels the shared Job.
 */
package com.belvovio.ddna.controller.service

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.core.Logger
import com.belvovio.ddna.view.newhome.usecases.DownloadSitesListUseCase
import com.belvovio.ddna.view.newhome.usecases.GetLastModifiedUseCase

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@AndroidEntryPoint(JobService::class)
class SitesListService() : Hilt_SitesListService(), CoroutineScope {
    @Inject
    lateinit var downloadSitesListUseCase: DownloadSitesListUseCase

    @Inject
    lateinit var getLastModifiedUseCase: GetLastModifiedUseCase

    /**
     * Parent of every launched refresh; onStopJob cancels it, which also cancels a refresh that is
     * still running.
     */
    private var job = Job()
    private val coroutineScope = CoroutineScope(job)

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    override fun onStopJob(params: JobParameters?): Boolean {
        job.cancel()
        // Returning false asks the system not to reschedule the stopped job.
        return false
    }

    /**
     * Returning true keeps the job running until the coroutine reports it finished.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        try {
            coroutineScope.launch {
                if (ConfigurationManager.areDynamicSitesEnabled(applicationContext)) {
                    val lastModified = getLastModifiedUseCase(ConfigurationManager.getDownloadSitesUrl(applicationContext))
                    Logger.debug("--- lastModified: $lastModified")
                    Logger.debug("--- PrefUtils.getLastModified(): ${PrefUtils.getLastModified()}")
                    // A null value, or one equal to the stored value, skips the download entirely.
                    if (lastModified != null && lastModified != PrefUtils.getLastModified()) {
                        val configuration = downloadSitesListUseCase(ConfigurationManager.getDownloadSitesUrl(applicationContext))
                        // Only a non-null country list updates the cache and the stored value.
                        // When it is null, the old value stays, and a later run compares against
                        // it again.
                        configuration.remoteCountries?.let {
                            PrefUtils.saveCachedDynamicLinks(it)
                            PrefUtils.setLastModified(lastModified)
                            Logger.debug("--- sending broadcast (links updated)")
                            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(
                                Intent("BROADCAST_ACTION_DOWNLOAD_LINKS")
                                    .putExtra("DOWNLOAD_LINKS_TAG_STATUS", "DOWNLOAD_LINKS_FINISHED")
                            )
                        }
                    }
                }
                // Reached whether or not anything changed; false asks for no reschedule of this
                // run.
                jobFinished(params, false)
            }
        } catch (e: Exception) {
            //ignore
        }
        return true
    }

    companion object Scheduler {
        /**
         * Fixed job id. Scheduling again with it replaces the pending job, and cancel removes the
         * job by this id.
         */
        private var serviceId = 9898

        /**
         * Schedule a sync job.
         *
         * @param context context
         */
        @JvmStatic
        fun schedule(context: Context) {
            Logger.debug("------------- scheduling ::SitesListService()")
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val serviceInfo = ComponentName(context, SitesListService::class.java)
            val builder = JobInfo.Builder(serviceId, serviceInfo)
            // Needs any network connection, runs whether or not the device is idle, and is kept
            // across reboots.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setRequiresDeviceIdle(false).setPersisted(true)
            scheduler.schedule(builder.build())
        }

        fun cancel(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            scheduler.cancel(serviceId)
        }
    }
}
