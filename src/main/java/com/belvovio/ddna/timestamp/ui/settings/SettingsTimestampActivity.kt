/*
 * Lists the stored timestamp providers and lets the user add, edit or delete them. Providers are
 * loaded from a lazily built repository into the adapter. The list and the empty-state text then
 * swap visibility based on the adapter's item count. A swipe deletes from the repository first,
 * and from the adapter only when that succeeds. Adding goes through a bottom sheet offering QR
 * scan or manual entry; onCreate must build that sheet before anything shows or dismisses it.
 */
package com.belvovio.ddna.timestamp.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.controller.adapter.MenuOptionsAdapter
import com.belvovio.ddna.timestamp.R
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepositoryImpl
import com.belvovio.ddna.timestamp.ui.settings.adapter.TimestampProviderAdapter
import com.belvovio.ddna.timestamp.ui.settings.callback.SwipeToDeleteCallback
import com.belvovio.ddna.view.BaseActivity
import com.google.android.material.bottomsheet.BottomSheetDialog

class SettingsTimestampActivity : BaseActivity() {

    /**
     * Assigned once in configureBottomSheet; openBottomSheet and closeBottomSheet throw if they
     * run before that assignment.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog

    /**
     * Built only on first access, after the activity has a context, and it is given the
     * application context rather than the activity itself.
     */
    private val providersRepository : TimestampProviderRepository by lazy {
        TimestampProviderRepositoryImpl(TimestampProviderDataSourceImpl(applicationContext))
    }

    private val providerAdapter : TimestampProviderAdapter by lazy {
        TimestampProviderAdapter()
    }


    companion object {
        private const val EXTRA_SHOW_ADD_SELECTION : String = "EXTRA_SHOW_ADD_SELECTION"

        @JvmStatic
        @JvmOverloads
        fun newIntent(context: Context, showAddSelection: Boolean? = false): Intent {
            return Intent(context, SettingsTimestampActivity::class.java).apply {
                putExtra(EXTRA_SHOW_ADD_SELECTION, showAddSelection)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_timestamp)
        setupHeader(true)
        configureProvidersList()
        configureButtonAddProvider()
        configureBottomSheet()

        // Comes after configureBottomSheet, so the lateinit dialog already exists when it is shown
        // here.
        if (intent.getBooleanExtra(EXTRA_SHOW_ADD_SELECTION, false)) {
            openBottomSheet()
        }
    }

    override fun onResume() {
        super.onResume()

        hideNavigationBar()
        // Reloads from the repository on every resume, so providers added or edited in the screens
        // launched from here show up on return.
        updateProvidersList()
    }

    override fun onPause() {
        super.onPause()

        // Dismissing here keeps the sheet from staying open behind another screen, as happens
        // after choosing scan or manual.
        closeBottomSheet()
    }

    /**
     * Drops everything from the last newline on. For example, "No providers\nTap to add" becomes
     * "No providers". Text without a newline is returned unchanged.
     */
    private fun extractTextWithoutCallToAction(text: String): String {
        val pos = text.lastIndexOf("\n")
        return if (pos >= 0) text.substring(0, pos) else text
    }

    private fun configureProvidersList() {
        if ("bit4id".contains("bit4id") == true) {
            findViewById<TextView>(R.id.textViewEmptyState).apply {
                // Makes links inside the empty-state text clickable.
                this.movementMethod = LinkMovementMethod.getInstance()
            }
        } else {
            findViewById<TextView>(R.id.textViewEmptyState).apply {
                this.text = extractTextWithoutCallToAction(this.text.toString())
            }
        }

        findViewById<RecyclerView>(R.id.recyclerViewProviders).apply {
            layoutManager = LinearLayoutManager(this@SettingsTimestampActivity, RecyclerView.VERTICAL, false)
            setHasFixedSize(true)
            adapter = providerAdapter
        }

        providerAdapter.setOnClickListener{ startEditTimestampActivity(it)}
        // The model is read before deleteProvider removes the row and shifts later positions. The
        // empty state is rechecked only after a successful delete.
        val swipeHandler = SwipeToDeleteCallback(this) { position ->
            val model = providerAdapter.getItem(position)
            if (deleteProvider(position, model)) {
                toggleProvidersListVisibility(providerAdapter.itemCount > 0)
            }
        }
        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.recyclerViewProviders))
    }

    private fun toggleProvidersListVisibility(visible : Boolean){
        if(visible){
            findViewById<RecyclerView>(R.id.recyclerViewProviders).visibility = View.VISIBLE;
            findViewById<TextView>(R.id.textViewEmptyState).visibility = View.GONE
        }else{
            findViewById<RecyclerView>(R.id.recyclerViewProviders).visibility = View.INVISIBLE;
            findViewById<TextView>(R.id.textViewEmptyState).visibility = View.VISIBLE
        }
    }

    /**
     * Deletes by provider name in the repository first. The adapter row at position is removed
     * only when the repository reports success; a failed delete leaves the list as it was and
     * returns false.
     */
    private fun deleteProvider(position: Int, model: TimestampProviderModel) : Boolean{
        hideNavigationBar()
        return if (providersRepository.delete(model.name)) {
            providerAdapter.deleteItem(position)
            return true
        } else {
            false
        }
    }

    private fun configureButtonAddProvider() {
        findViewById<Button>(R.id.buttonAddProvider).setOnClickListener {
            openBottomSheet()
        }
    }

    private fun configureBottomSheet() {
        val options = intArrayOf(
                R.string.scan_qrcode,
                R.string.manual,
                R.string.cancel
        )

        // Options are identified by their string resource ids, which the listener matches on. Both
        // launch options also close this screen when it was started for a result.
        bottomSheetDialog = showModalDialog(getString(R.string.choose_timestamp_format),
                options,
                null,
                listener = object : MenuOptionsAdapter.OnOptionClickedListener {
                    override fun onOptionClicked(view: View, resId: Int) {
                        when (resId) {
                            R.string.scan_qrcode -> {
                                startQRCodeReaderActivity()
                                finishActivityIfHasParent()
                            }
                            R.string.manual -> {
                                startEditTimestampActivity(null)
                                finishActivityIfHasParent()
                            }
                            R.string.cancel -> {
                                closeBottomSheet()
                            }
                        }
                    }
                }
        )
    }

    private fun updateProvidersList() {
        providerAdapter.setProviders(providersRepository.getAll())
        toggleProvidersListVisibility(providerAdapter.itemCount > 0)
    }

    /**
     * A null model opens the edit screen for a new provider; the boolean passed is true only when
     * an existing model is given.
     */
    private fun startEditTimestampActivity(model: TimestampProviderModel? = null) {
        startActivity(SettingsEditTimestampActivity.newIntent(this, model, model != null))
    }

    private fun startQRCodeReaderActivity() {
        startActivity(SettingsTimestampQRCodeReaderActivity.newIntent(this))
    }

    private fun finishActivityIfHasParent() {
        // callingActivity is non-null only when this activity was started with
        // startActivityForResult; otherwise it stays in the back stack.
        callingActivity?.also { finish() }
    }

    private fun openBottomSheet() {
        bottomSheetDialog.show()
    }

    private fun closeBottomSheet() {
        bottomSheetDialog.dismiss()
    }

}
