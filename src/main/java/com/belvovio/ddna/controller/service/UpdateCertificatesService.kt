/*
 * Reloads the certificates of stored profiles when any certificate expires within 90 days, as a
 * job run by the system scheduler, and posts a notification when a reload fails. The companion
 * schedules and cancels that job under one id. onStartJob launches a coroutine on coroutineJob and
 * returns true, so the job stays active until jobFinished runs at the end of that coroutine.
 * onStopJob cancels the same coroutineJob. Exceptions rethrown by reloadCertificates reach
 * onStartJob, which turns them into notifications.
 */
package com.belvovio.ddna.controller.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.belvovio.ddna.R
import com.belvovio.ddna.controller.exception.CryptokiException
import com.belvovio.ddna.controller.exception.ErrorMessage
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.JSONParser
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.controller.utils.SignCloudServerUtils
import com.belvovio.ddna.model.MinilectorBlueProfile
import com.belvovio.ddna.model.Profile
import com.belvovio.ddna.model.RemoteProfile
import java.util.ConcurrentModificationException
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class UpdateCertificatesService : JobService(), CoroutineScope {

    companion object Scheduler {

        /**
         * Shared by schedule and cancel, so cancel removes the job that schedule registered, and
         * scheduling again replaces it rather than adding a second.
         */
        private var serviceId = 8989

        /**
         * Used both to create the channel and to build the notification; the two must match for
         * the notification to post on Android O and later.
         */
        private const val NOTIFICATION_CHANNEL_ID = "AUTO UPDATE CERTIFICATES"
        private const val NOTIFICATION_CHANNEL_NAME = "Auto Update Certificates"

        fun schedule(context: Context) {
            val scheduler: JobScheduler =
                context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val serviceComponent: ComponentName =
                ComponentName(context, UpdateCertificatesService::class.java)
            val builder: JobInfo.Builder = JobInfo.Builder(serviceId, serviceComponent)
            // With no network required and an override deadline of zero the job may start at once;
            // setPersisted keeps it across reboots, which requires the RECEIVE_BOOT_COMPLETED
            // permission.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setOverrideDeadline(0)
                .setRequiresDeviceIdle(false)
                .setPersisted(true)
            scheduler.schedule(builder.build())
        }

        fun cancel(context: Context) {
            val scheduler: JobScheduler =
                context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            scheduler.cancel(serviceId)
        }
    }

    private var coroutineJob: Job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + coroutineJob

    private val coroutineScope = CoroutineScope(coroutineJob)

    override fun onStopJob(params: JobParameters?): Boolean {
        coroutineJob.cancel()
        // False tells the scheduler not to retry the stopped job.
        return false
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        coroutineScope.launch {
            val profiles: List<Profile> = PrefUtils.loadProfiles()
            // When the setting is off or no profiles are saved, nothing is checked and the job
            // still finishes below.
            if (ConfigurationManager.isAutoUpdateCertificatesEnabled(applicationContext) && profiles.size > 0) {
                try {
                    for (profile in profiles) {
                        // Loops over a copy, so changes to profile.certificates made during a
                        // reload don't disturb this iteration.
                        for (certificate in profile.certificates.toList()) {
                            val currentDate = Date()
                            // convert truncates toward zero: 89.9 days left gives 89 and triggers
                            // a reload, and an expired certificate gives a negative count, which
                            // is also below 90.
                            val daysBetween: Long =
                                TimeUnit.DAYS.convert(
                                    certificate.x509Certificate.notAfter.time - currentDate.time,
                                    TimeUnit.MILLISECONDS
                                )
                            // Certificates expiring within 90 days trigger a reload
                            if (daysBetween < 90) {
                                // The profile is reloaded and saved once per expiring certificate,
                                // so a profile with two expiring certificates is reloaded twice.
                                try {
                                    reloadCertificates(profile)
                                    PrefUtils.saveProfile(profile)
                                } catch (ex: Exception) {
                                    // Parser errors map their numeric code to a message; for other
                                    // exceptions a missing message becomes the text "null".
                                    val errorMsg = if (ex is JSONParser.JSONParserException)
                                        ErrorMessage.getErrorMessage(ex.code.toLong())
                                    else
                                        ex.message.toString()
                                    createAndShowNotification(
                                        profile,
                                        errorMsg
                                    )
                                }
                            }
                        }
                    }
                } catch (e: ConcurrentModificationException) {
                    // A concurrent modification abandons all remaining profiles for this run.
                    e.printStackTrace()
                }
            }
            // Reports completion without asking for a reschedule.
            jobFinished(params, false)
        }

        // Returning true keeps the job running until the coroutine reports it finished.
        return true
    }

    /**
     * Posts under the fixed id 10, so each new failure replaces the previous notification instead
     * of adding another.
     */
    private fun createAndShowNotification(profile: Profile, errorMsg: String?) {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O; creating an existing channel again is harmless, so
        // this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        val notificationTitle =
            applicationContext.getString(R.string.title_alert_update_certificates)
        val notificationTextModel =
            applicationContext.getString(R.string.message_alert_update_certificates)
        val notificationText = String.format(
            notificationTextModel, profile.toString(), errorMsg
        )

        val notificationBuilder =
            NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setWhen(0)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notificationText))
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setDefaults(Notification.DEFAULT_ALL)
        val noti = notificationBuilder.build()
        notificationManager.notify(10, noti)
    }

    /**
     * A CryptokiException from a MinilectorBlueProfile is absorbed here, and the profile is saved
     * only when the token is not inserted; every other failure is printed and rethrown for
     * onStartJob to report.
     */
    private fun reloadCertificates(profile: Profile) {
        try {
            profile.reloadCertificates()
            // Token info is fetched only for a remote profile with an OTP setting on; a null
            // result leaves the profile's flags unchanged.
            if (ConfigurationManager.isOtpEnabled(applicationContext)
                || ConfigurationManager.isResetPinWithOTPEnabled(applicationContext)
            ) {
                if (profile is RemoteProfile) {
                    val tokenInfo = SignCloudServerUtils.getTokenInfo(
                        applicationContext, profile.getName(),
                        profile.getPassword(), null, null
                    )
                    if (tokenInfo != null) {
                        profile.setHasOtpEnabled(tokenInfo.qualified)
                        profile.setWebUnlock(tokenInfo.webunlock)
                    }
                }
            }
        } catch (ex: Exception) {
            if (profile is MinilectorBlueProfile && ex is CryptokiException) {
                if (ex.errorCode == ErrorMessage.ERROR_TOKEN_NOT_INSERTED.toLong()) {
                    PrefUtils.saveProfile(profile)
                }
            } else {
                ex.printStackTrace()
                throw ex
            }
        }
    }

}
