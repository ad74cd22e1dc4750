/*
 * Lets the user choose a timestamp format and a timestamp provider for a file, then runs the
 * timestamping task and opens a done screen on success. onCreate wires the buttons, fills the
 * format spinner from a utility adapter with the last saved position restored, fills the provider
 * spinner from the repository, and shows either the provider spinner or an add-provider button
 * depending on the provider count. The file to stamp arrives through the showFileInfo override,
 * which stores it in selectedFileInfo. A successful run saves the chosen format position and
 * provider for next time, and both success and failure finish the activity.
 */
package com.belvovio.ddna.timestamp.ui.timestamping

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.controller.task.AsyncTaskResult
import com.belvovio.ddna.controller.task.CryptokiAsyncTask
import com.belvovio.ddna.core.BaseBit4idApplication
import com.belvovio.ddna.core.CoreWidgetsNotifier
import com.belvovio.ddna.core.helpers.PreferencesHelper
import com.belvovio.ddna.core.ui.FileInfoBaseActivity
import com.belvovio.ddna.model.GAnalyticsEvent
import com.belvovio.ddna.model.configuration.FileInfo
import com.belvovio.ddna.timestamp.R
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepositoryImpl
import com.belvovio.ddna.timestamp.model.TimestaperMakerResult
import com.belvovio.ddna.timestamp.tasks.TimestampFileTask
import com.belvovio.ddna.timestamp.ui.settings.SettingsTimestampActivity
import com.belvovio.ddna.timestamp.utils.TimestampUIUtility

class TimestampTypeSelectionActivity: FileInfoBaseActivity() {

    /**
     * Identifies the return from the provider settings screen in onActivityResult.
     */
    private val REQUEST_CODE_ADD_TIMESTAMP_PROVIDER = 4001

    /**
     * Built on first access with the application context, so the repository does not hold the
     * activity itself.
     */
    private val providersRepository: TimestampProviderRepository by lazy {
        val dataSource = TimestampProviderDataSourceImpl(applicationContext)
        TimestampProviderRepositoryImpl(dataSource)
    }
    private val preferencesHelper: PreferencesHelper by lazy { PreferencesHelper(this) }

    /**
     * Set only by showFileInfo when it gets a non-null FileInfo; while it is null, a click on
     * Continue does nothing.
     */
    private var selectedFileInfo: FileInfo? = null

    // -- Lifecycle ------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timestamp_type_selection)

        configureUI()
        // At this point the provider spinner has no adapter yet, so selectionIsValid returns false
        // and Continue starts disabled until a later check re-enables it.
        configureButtonContinue()
        configureTimestampFormatsSpinner()
        loadTimestampProviders()
        updateUI()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not inspected, so providers are reloaded even when the user leaves
        // the settings screen without adding one.
        when (requestCode) {
            REQUEST_CODE_ADD_TIMESTAMP_PROVIDER -> {
                loadTimestampProviders()
                updateUI()
                // Checked again because the provider spinner's adapter was just replaced and its
                // selection may have changed.
                findViewById<Button>(R.id.buttonContinue).isEnabled = selectionIsValid()
            }
        }
    }

    // -- Configure methods ----------------------------------------------

    private fun configureUI() {
        setupHeader(true)

        findViewById<Button>(R.id.buttonAddTimestampProvider).setOnClickListener {
            val intent = SettingsTimestampActivity.newIntent(this, true)
            startActivityForResult(intent, REQUEST_CODE_ADD_TIMESTAMP_PROVIDER)
        }
    }

    private fun configureButtonContinue() {
        findViewById<Button>(R.id.buttonContinue).isEnabled = selectionIsValid()

        findViewById<Button>(R.id.buttonContinue).setOnClickListener {
            if (selectionIsValid()) {
                selectedFileInfo?.let { startTimestamping(it) }
            }
        }
    }

    private fun configureTimestampFormatsSpinner() {
        findViewById<Spinner>(R.id.spinnerTimestampFormats).apply {
            adapter = TimestampUIUtility.createTimestampFormatsAdapter(this@TimestampTypeSelectionActivity)
            // A stored position below zero counts as nothing saved and leaves the adapter's
            // default selection in place.
            preferencesHelper.lastUsedFormatTimestamp.takeIf { it >= 0 }?.let {
                findViewById<Spinner>(R.id.spinnerTimestampFormats).setSelection(it)
            }
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
                    // Each format selection also updates the description text and re-checks
                    // Continue through onTimestampFormatSelected.
                    val adapter = findViewById<Spinner>(R.id.spinnerTimestampFormats).adapter
                    (adapter.getItem(position) as? String)?.let { onTimestampFormatSelected(it) }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) { }
            }
        }
    }

    private fun loadTimestampProviders() {
        findViewById<Spinner>(R.id.spinnerTimestampProvider).apply {
            // A fresh adapter is built from the repository on every call, so providers added in
            // settings appear here.
            adapter = TimestampUIUtility.createTimestampProvidersAdapter(this@TimestampTypeSelectionActivity, providersRepository.getAll())
            providersRepository.getLastUsedProvider()?.let {
                // The lookup uses the provider model's equality; a last used provider missing from
                // the list gives position -1.
                setSelection((adapter as ArrayAdapter<TimestampProviderModel>).getPosition(it))
            }
        }
    }

    private fun updateUI() {
        // With no providers the spinner is hidden and only the add button is offered, which also
        // keeps Continue disabled.
        if (providersRepository.count() == 0) {
            findViewById<TextView>(R.id.textViewProvider).visibility = View.GONE
            findViewById<Spinner>(R.id.spinnerTimestampProvider).visibility = View.GONE
            findViewById<Button>(R.id.buttonAddTimestampProvider).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.textViewProvider).visibility = View.VISIBLE
            findViewById<Spinner>(R.id.spinnerTimestampProvider).visibility = View.VISIBLE
            findViewById<Button>(R.id.buttonAddTimestampProvider).visibility = View.GONE
        }
    }

    fun onTimestampFormatSelected(format: String) {
        findViewById<TextView>(R.id.textViewTimestampFormatDescr).text =
            TimestampUIUtility.getTimestampFormatDescription(this,format)

        findViewById<Button>(R.id.buttonContinue).isEnabled = selectionIsValid()
    }

    /**
     * Only the provider is checked; the result is false when the provider list is empty or no
     * adapter is set, and the format spinner is not consulted.
     */
    private fun selectionIsValid(): Boolean {
        val spinner = findViewById<Spinner>(R.id.spinnerTimestampProvider)

        return spinner.selectedItem as? TimestampProviderModel != null
    }

    override fun showFileInfo(fileInfo: FileInfo?, formattedFileSize: String?) {
        // File info and size are applied independently, so a null argument leaves the previous
        // value on screen.
        fileInfo?.let {
            findViewById<TextView>(R.id.fileName).text = it.name
            findViewById<TextView>(R.id.fileType).text = it.mimeType
            this.selectedFileInfo = it
        }

        formattedFileSize?.let {
            findViewById<TextView>(R.id.fileSize).text = it
        }
    }

    /**
     * Uses non-null casts on both spinners, so it relies on a provider being selected, which
     * startTimestamping already requires.
     */
    private fun logEvent(success: Boolean) {
        val packageName = packageName
        val formatTimestamp =
            findViewById<Spinner>(R.id.spinnerTimestampFormats).selectedItem as String
        val provider =
            findViewById<Spinner>(R.id.spinnerTimestampProvider).selectedItem as TimestampProviderModel
        BaseBit4idApplication.log(GAnalyticsEvent.timestamp(packageName, formatTimestamp, provider.url, success))
    }

    private fun startTimestamping(fileInfo: FileInfo) {
        val task = TimestampFileTask(this@TimestampTypeSelectionActivity)
        task.setTaskCompletedListener(object : CryptokiAsyncTask.OnTaskCompletedListener<TimestaperMakerResult> {
            override fun taskCompleted(result: AsyncTaskResult<TimestaperMakerResult>?) {
                // A null result counts as failure with no exception, which leads to the generic
                // failure message.
                val exception = result?.exception
                // The result value is only looked at when the task reported no exception
                val timestampResult = if (exception == null) result?.value else null

                if (timestampResult != null) {
                    logEvent(true)
                    CoreWidgetsNotifier.notifyToForceRefresh(this@TimestampTypeSelectionActivity.applicationContext)

                    // Format position and provider are saved only after a successful run, so a
                    // failed attempt does not change the preselection.
                    preferencesHelper.lastUsedFormatTimestamp =
                        findViewById<Spinner>(R.id.spinnerTimestampFormats).selectedItemPosition
                    providersRepository.setLastUsedProvider(
                        findViewById<Spinner>(R.id.spinnerTimestampProvider).selectedItem as TimestampProviderModel
                    )

                    // The done screen always gets the share flag, while each path extra is added
                    // only when the result has that file.
                    val intent = Intent(this@TimestampTypeSelectionActivity, TimestampDoneActivity::class.java).apply {
                        putExtra("SHARE_TIMESTAMPED_FILE", true)
                        timestampResult.timestampedFile?.let { putExtra("TIMESTAMPED_FILE_PATH", it) }
                        timestampResult.sourceFile?.let { putExtra("TIMESTAMPED_SOURCE_FILE_PATH", it) }
                    }
                    startActivity(intent)
                    // Finishing removes this screen, so going back from the done screen skips the
                    // selection step.
                    finish()
                } else {
                    logEvent(false)
                    if (exception != null) {
                        showMessage(exception.message, true)
                    } else {
                        // Used when no exception was reported but the task produced no result
                        // value.
                        showMessage(getString(R.string.timestamp_failed), true)
                    }
                    // A failed run also closes the screen after showing the message, instead of
                    // letting the user retry here.
                    finish()
                }
            }
        })

        // The file, format string, provider and this activity are passed to the task in this
        // order; both spinners are read again at launch time.
        task.execute(
            fileInfo,
            findViewById<Spinner>(R.id.spinnerTimestampFormats).selectedItem as String,
            findViewById<Spinner>(R.id.spinnerTimestampProvider).selectedItem as TimestampProviderModel,
            this@TimestampTypeSelectionActivity
        )
    }
}
