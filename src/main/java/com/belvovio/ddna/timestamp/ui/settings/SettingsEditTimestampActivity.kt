/*
 * Provides one form screen for creating or editing a timestamp provider with URL, name, username,
 * password and policy OID fields. newIntent packs an optional provider model and an edit flag into
 * the Intent, and onCreate reads them back: in edit mode the model is kept in the model field,
 * otherwise it only pre-fills the form. The model field then decides everything that follows: the
 * header texts, the save button label and whether saving updates an existing entry or adds a new
 * one. Both save paths read the form, go through the lazily built repository and close the screen
 * only when the repository reports success.
 */
package com.belvovio.ddna.timestamp.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.controller.utils.EditTextUtils
import com.belvovio.ddna.listeners.OnKeyboardToggleListener
import com.belvovio.ddna.timestamp.R
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepositoryImpl
import com.belvovio.ddna.view.BaseActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class SettingsEditTimestampActivity : BaseActivity(), OnKeyboardToggleListener {

    private var model: TimestampProviderModel? = null
    private var inEditMode: Boolean = false
    /**
     * Built on first use from the application context, so it is only created once a save is
     * actually attempted.
     */
    private val providersRepository: TimestampProviderRepository by lazy {
        val dataSource = TimestampProviderDataSourceImpl(applicationContext)
        TimestampProviderRepositoryImpl(dataSource)
    }

    companion object {
        private const val EXTRA_MODEL = "MODEL"
        private const val EXTRA_EDIT_MODE = "EDIT_MODE"

        @JvmStatic
        fun newIntent(
            context: Context,
            model: TimestampProviderModel? = null,
            editMode: Boolean = false
        )
                : Intent {

            val intent = Intent(context, SettingsEditTimestampActivity::class.java)
            // Only a non-null model is attached; onCreate reads it back with getSerializableExtra.
            model?.let { intent.putExtra(EXTRA_MODEL, it) }
            // The flag is written only when true; when it is absent, onCreate falls back to false.
            if (editMode) {
                intent.putExtra(EXTRA_EDIT_MODE, editMode)
            }
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_edit_timestamp)
        EditTextUtils.disablePasteAndCopy(
            findViewById<TextInputEditText>(R.id.textInputEditTextUrl),
            findViewById<TextInputEditText>(R.id.textInputEditTextName),
            findViewById<TextInputEditText>(R.id.textInputEditTextUsername),
            findViewById<TextInputEditText>(R.id.textInputEditTextPassword),
            findViewById<TextInputEditText>(R.id.textInputEditTextPolicyOid)
        )
        setupHeader(true)
        addKeyboardToggleListener(this)
        intent.let {
            // The edit flag is read only when a model extra is present, so an Intent that sets the
            // edit flag without a model still opens an empty new-provider form.
            if (it.hasExtra(EXTRA_MODEL)) {
                inEditMode = it.getBooleanExtra(EXTRA_EDIT_MODE, false)
                if (inEditMode) {
                    // Only edit mode stores the model in the field, and that non-null field is
                    // what later turns saving into an update.
                    model = it.getSerializableExtra(EXTRA_MODEL) as? TimestampProviderModel
                    showModelData(model!!)
                } else {
                    // outside edit mode the data only pre-fills the form; saving creates a new provider
                    val templateModel =
                        it.getSerializableExtra(EXTRA_MODEL) as? TimestampProviderModel
                    // A template model fills the inputs but leaves the model field null, so the
                    // header, button and save path all behave as for a new provider.
                    showModelData(templateModel!!)
                }
            }
        }
        // These run after the intent is handled because both branch on whether the model field was
        // set.
        configureHeader()
        configureSaveButton()
    }

    override fun onResume() {
        super.onResume()
        // The navigation bar is hidden again on every resume and again each time the keyboard
        // closes.
        hideNavigationBar()
    }

    override fun onKeyboardShown(positionY: Int) {
        // not needed in this context
    }

    override fun onKeyboardHidden() {
        hideNavigationBar()
    }

    private fun configureHeader() {
        model?.let {
            findViewById<TextView>(R.id.textViewHeaderLine1).text = it.name
            findViewById<TextView>(R.id.textViewHeaderLine2).text = it.url
        }
            ?: run {
                findViewById<TextView>(R.id.textViewHeaderLine1).setText(R.string.new_provider)
                findViewById<TextView>(R.id.textViewHeaderLine2).setText(R.string.new_provider_fill_mandatory_fields)
            }

    }

    /**
     * The label is chosen once here; the click handler checks the model field again on every tap.
     */
    private fun configureSaveButton() {
        val button = findViewById<Button>(R.id.buttonSaveProvider)
        button.setOnClickListener {
            if (isValid()) {
                model?.let {
                    updateModel()
                } ?: saveNewModel()
            } else {
                showValidationError()
            }
        }
        button.text = getString(
            if (model == null) {
                R.string.add_new_timestamp_provider
            } else R.string.save_timestamp_provider
        )
    }

    /**
     * A missing inner EditText counts as length 0 and fails the check; whitespace-only text such
     * as three spaces has length 3 and passes.
     */
    private fun isValid() =
        (findViewById<TextInputLayout>(R.id.editTextUrl).editText?.length() ?: 0) > 0 &&
                (findViewById<TextInputLayout>(R.id.editTextName).editText?.length() ?: 0) > 0

    private fun showValidationError() {
        val message = getString(R.string.timestamp_provider_validation_error)
        showErrorMessage(message)
    }

    private fun showErrorMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun showModelData(model: TimestampProviderModel) {
        // edit texts
        findViewById<TextInputLayout>(R.id.editTextUrl).editText?.setText(model.url)
        findViewById<TextInputLayout>(R.id.editTextName).editText?.setText(model.name)
        findViewById<TextInputLayout>(R.id.editTextPassword).editText?.setText(model.password)
        findViewById<TextInputLayout>(R.id.editTextUsername).editText?.setText(model.username)
        findViewById<TextInputLayout>(R.id.editTextPolicyOid).editText?.setText(model.policyOid)

    }

    private fun updateModel() {
        // Captured before the copy below replaces the field, so update receives the name as it was
        // when the screen opened, even if the user renamed the provider.
        val oldName = model?.name
        val username: String? =
            findViewById<TextInputLayout>(R.id.editTextUsername).editText?.text?.toString()
        val password: String? =
            findViewById<TextInputLayout>(R.id.editTextPassword).editText?.text?.toString()

        // Name and URL call toString on a nullable text, so they are always non-null Strings,
        // while username and policyOid may stay null. The password is kept only when the username
        // is not empty; for example, username "" with password "x" stores "", and a null username
        // keeps the password.
        model = model?.copy(
            name = findViewById<TextInputLayout>(R.id.editTextName).editText?.text.toString(),
            url = findViewById<TextInputLayout>(R.id.editTextUrl).editText?.text.toString(),
            username = username,
            password = if (username != "") password else "",
            policyOid = findViewById<TextInputLayout>(R.id.editTextPolicyOid).editText?.text?.toString()
        )
        // oldName is null only when the model field is null, and the click handler routes that
        // case to saveNewModel instead.
        oldName?.let {
            // The screen closes only on success; on failure a toast is shown and the form stays
            // open for another attempt.
            if (providersRepository.update(it, model!!)) {
                finish()
            } else {
                showErrorMessage(getString(R.string.timestamp_provider_updating_error))
            }
        }
    }

    private fun saveNewModel() {
        val username: String? =
            findViewById<TextInputLayout>(R.id.editTextUsername).editText?.text?.toString()
        val password: String? =
            findViewById<TextInputLayout>(R.id.editTextPassword).editText?.text?.toString()
        // This local model is separate from the model field, which stays null, so every tap on
        // this path tries another add.
        val model = TimestampProviderModel(
            name = findViewById<TextInputLayout>(R.id.editTextName).editText?.text.toString(),
            url = findViewById<TextInputLayout>(R.id.editTextUrl).editText?.text.toString(),
            username = username,
            password = if (username != "") password else "",
            policyOid = findViewById<TextInputLayout>(R.id.editTextPolicyOid).editText?.text?.toString()
        )
        if (providersRepository.add(model)) {
            finish()
        } else {
            showErrorMessage(getString(R.string.timestamp_provider_saving_error))
        }
    }

}
