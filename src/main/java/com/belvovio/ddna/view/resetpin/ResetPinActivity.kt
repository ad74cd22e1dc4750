/*
 * Drives a screen where the user resets a profile's PIN by entering an OTP and a new PIN twice.
 * onCreate reads the selected profile from the intent, picks a base URL from its environment,
 * builds the chain from API service to helper, repository and use case, and wires the form. Each
 * text change reruns checkData, which enables the submit button only when the form passes the
 * profile's PIN rules. Tapping the button runs resetPin, which sends the request off the main
 * thread behind a progress dialog and shows an error or a success message. On success the screen
 * closes.
 */
package com.belvovio.ddna.view.resetpin

import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.belvovio.ddna.R
import com.belvovio.ddna.controller.exception.CryptokiException
import com.belvovio.ddna.controller.exception.ErrorMessage
import com.belvovio.ddna.controller.networking.CustomHttpClient
import com.belvovio.ddna.controller.networking.EnvironmentSelector
import com.belvovio.ddna.controller.utils.EditTextUtils
import com.belvovio.ddna.controller.utils.FontUtils
import com.belvovio.ddna.controller.utils.GraphicUtils
import com.belvovio.ddna.controller.utils.JSONParser
import com.belvovio.ddna.model.Profile
import com.belvovio.ddna.model.RemoteProfile
import com.belvovio.ddna.view.CustomProgressDialog
import com.belvovio.ddna.view.TaskPinActivity
import com.belvovio.ddna.view.resetpin.network.api.ResetPinApiHelper
import com.belvovio.ddna.view.resetpin.network.requests.ResetPinBodyRequest
import com.belvovio.ddna.view.resetpin.repository.ResetPinRepositoryImpl
import com.belvovio.ddna.view.resetpin.repository.interfaces.ResetPinRepository
import com.belvovio.ddna.view.resetpin.usecases.ResetPinUseCase
import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ResetPinActivity : TaskPinActivity() {
    private lateinit var resetPinUseCase: ResetPinUseCase
    private lateinit var profile: Profile
    private lateinit var pd: CustomProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reset_pin)
        injectTabBar(R.id.bottom_navigation, true)
        setupHeader(true)

        val otpEditText = findViewById<TextInputEditText>(R.id.otp_input)
        val newPinEditText = findViewById<TextInputEditText>(R.id.new_pin_input)
        val renewPinEditText = findViewById<TextInputEditText>(R.id.renew_pin_input)
        // Disabling Paste and Copy for these EditText fields
        EditTextUtils.disablePasteAndCopy(otpEditText, newPinEditText, renewPinEditText)

        // Both the non-null assertion and the cast throw if the intent lacks a Profile under this
        // key, so the screen can't start without one.
        profile = intent.extras!!.get("SELECTED_PROFILE") as Profile
        val env = EnvironmentSelector(profile.name)
        // Any environment other than "dev" or "loc" falls back to the production URL.
        val resetPinUrl = when (env.env) {
            "dev" -> getString(R.string.base_url_reset_pin_dev)
            "loc" -> getString(R.string.base_url_reset_pin_loc)
            else -> getString(R.string.base_url_reset_pin_prod)
        }

        // The service is passed to a helper, then a repository, then the use case, and only the
        // use case is kept for resetPin.
        val resetPinApiService = CustomHttpClient.getResetPinApiService(this, env, resetPinUrl)

        val resetPinApiHelper = ResetPinApiHelper(resetPinApiService)
        val resetPinRepository: ResetPinRepository = ResetPinRepositoryImpl(resetPinApiHelper)
        resetPinUseCase = ResetPinUseCase(resetPinRepository)

        // Show the profile layout unless this is the customer build
        if (!"maker".contains("client")) {
            findViewById<View>(R.id.profile_layout).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.profile_description_textView).text = profile.toString()
        findViewById<ImageView>(R.id.profile_image).setImageDrawable(profile.icon)

        findViewById<TextView>(R.id.pinConstraints).text = profile.pinConstraintsDescription()

        // Defining the behavior of the reset PIN button when it must be disabled and when it must be enabled based on the user input.
        val formWatcher: TextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Any keystroke in any of the three fields re-evaluates the whole form.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                checkData()
            }
        }
        findViewById<TextInputEditText>(R.id.otp_input).addTextChangedListener(formWatcher)
        findViewById<TextInputEditText>(R.id.new_pin_input).addTextChangedListener(formWatcher)
        findViewById<TextInputEditText>(R.id.renew_pin_input).addTextChangedListener(formWatcher)
        // A tap on the content area estimates the keyboard's height from the visible window frame.
        // For example, with a 2000 px root, a 1100 px visible frame and a 60 px status bar,
        // heightDiff is 840; a 120 px soft navigation bar leaves 720, which is above 100, so the
        // keyboard is hidden.
        findViewById<View>(android.R.id.content).setOnClickListener {
            val r = Rect()
            val activityRoot: View = findViewById(R.id.fullscreen_content_controls)
            activityRoot.getWindowVisibleDisplayFrame(r)
            val heightDiff =
                activityRoot.rootView.height - (r.bottom - r.top) - GraphicUtils.statusBarHeight(
                    resources
                )
            val hasSoftwareBottomBar = GraphicUtils.hasSoftNavigationBar(resources)

            val keyboardHeight =
                if (hasSoftwareBottomBar) heightDiff - GraphicUtils.getNavigationBarHeight(resources)
                else heightDiff

            // Minimum height for the keyboard to be considered visible
            val keyboardThickness = 100

            if (keyboardHeight > keyboardThickness) {
                hideKeyboard()
                showHideKeyboardListener.onHideKeyboard()
            }
        }

        // Runs once before any input so the button starts disabled on an empty form.
        checkData()
        // Fixing custom fonts
        FontUtils.setAllTextView(findViewById<View>(R.id.fullscreen_content_controls), applicationContext)
        // Reset PIN click listener
        findViewById<Button>(R.id.unlockPIN).setOnClickListener {
            resetPin()
        }

        // Manage progress dialog
        initializeProgressDialog()
    }

    override fun setupHeader(showBackButton: Boolean) {
        super.setupHeader(showBackButton)

        if ("maker".contains("client"))
            setupHeaderTitle(R.string.unlock_pin)
    }

    // Check if PIN reset is allowed
    override fun checkData() {
        // All fields must be non-empty, the new PIN must pass profile.validatePin and both PIN
        // entries must match. For example, OTP "5521" with PINs "1234" and "1234" enables the
        // button if the profile accepts "1234", while "1234" and "1235" disables it.
        val enable: Boolean = findViewById<TextInputEditText>(R.id.otp_input).length() > 0 &&
                findViewById<TextInputEditText>(R.id.new_pin_input).text.toString() != "" &&
                findViewById<TextInputEditText>(R.id.renew_pin_input).text.toString() != "" &&
                profile.validatePin(findViewById<TextInputEditText>(R.id.new_pin_input).text.toString()) &&
                findViewById<TextInputEditText>(R.id.new_pin_input).text.toString() ==
                findViewById<TextInputEditText>(R.id.renew_pin_input).text.toString() &&
                findViewById<TextInputEditText>(R.id.new_pin_input).length() > 0 &&
                findViewById<TextInputEditText>(R.id.renew_pin_input).length() > 0
        // A disabled button is also dimmed to 30% opacity, so its look tracks whether it can be
        // pressed.
        if (enable) {
            findViewById<Button>(R.id.unlockPIN).isEnabled = true
            findViewById<Button>(R.id.unlockPIN).alpha = 1f
        } else {
            findViewById<Button>(R.id.unlockPIN).isEnabled = false
            findViewById<Button>(R.id.unlockPIN).alpha = .3f
        }
    }

    /**
     * Only the three inputs are toggled here, and the submit button's state stays under checkData.
     */
    override fun enableControls(enable: Boolean) {
        findViewById<TextInputEditText>(R.id.otp_input).isEnabled = enable
        findViewById<TextInputEditText>(R.id.new_pin_input).isEnabled = enable
        findViewById<TextInputEditText>(R.id.renew_pin_input).isEnabled = enable
    }

    /**
     * The dialog can't be cancelled by touch or back, so it stays up until hideProgressDialog
     * dismisses it. It must be built before resetPin runs, because pd is lateinit.
     */
    private fun initializeProgressDialog() {
        pd = CustomProgressDialog(this)
        pd.setCanceledOnTouchOutside(false)
        pd.setMessage(getString(R.string.wait))
        pd.setCancelable(false)
    }

    /**
     * Both dialog helpers post to the UI thread, because hideProgressDialog is called from inside
     * the IO coroutine in resetPin.
     */
    private fun showProgressDialog() {
        runOnUiThread {
            pd.show()
        }
    }

    private fun hideProgressDialog() {
        runOnUiThread {
            pd.dismiss()
        }
    }

    /**
     * Sends the reset PIN request with the OTP and the new PIN
     */
    private fun resetPin() {
        showProgressDialog()
        // Each tap creates a new Job and scope. The scope has no dispatcher, so launch starts on
        // Dispatchers.Default before withContext moves the work to IO.
        val activityJob = Job()

        val coroutineScope = CoroutineScope(activityJob)
        coroutineScope.launch {
            withContext(Dispatchers.IO + activityJob) {
                val params = ResetPinBodyRequest(
                    scratchcard = ((profile as RemoteProfile).name.replaceFirst("loc:", "", true).replaceFirst("dev:", "", true)),
                    password = (profile as RemoteProfile).password,
                    pin = findViewById<TextInputEditText>(R.id.new_pin_input).text.toString(),
                    otp = findViewById<TextInputEditText>(R.id.otp_input).text.toString(),
                )
                // The network call runs in the use case, and the dialog is hidden whatever the
                // result.
                val result = resetPinUseCase.invoke(params)
                hideProgressDialog()
                // Error handling picks one path in order. A JSONParserException shows the message
                // for its code, and a CryptokiException shows its localized text. Any other error
                // shows the server message, or the generic cloud error when that message is null
                // or blank.
                if (result.status == "error") {
                    if (result.exception is JSONParser.JSONParserException)
                        ErrorMessage.showError(
                            this@ResetPinActivity,
                            result.exception.code
                        )
                    else if (result.exception is CryptokiException)
                        ErrorMessage.showErrorMessage(
                            this@ResetPinActivity,
                            result.exception.localizedMessage
                        )
                    else {
                        if (result.message.isNullOrBlank())
                            ErrorMessage.showError(this@ResetPinActivity, ErrorMessage.CLOUD_GENERIC_ERROR)
                        else
                            showMessage(result.message, true)
                    }
                } else {
                    // On success the confirmation is shown and the activity finishes, so the user
                    // returns to the previous screen.
                    showMessage(getString(R.string.unlock_pin_ok), false)
                    finish()
                }
            }
        }
    }
}
