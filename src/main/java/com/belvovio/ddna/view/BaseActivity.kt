/*
 * A base class for activities. It sets the secure-window flag when configuration asks for it, and
 * it keeps the system bars hidden by reapplying immersive flags on focus changes and in each
 * lifecycle callback. Back and up navigation first go to the navigateToActivity and
 * handleBackPressed hooks, which subclasses override. Every message overload opens
 * ShowMessageActivity with fixed-string extras. It also provides a bottom-sheet options menu,
 * toolbar setup, keyboard show/hide detection and location permission requests.
 */
package com.belvovio.ddna.view

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.WindowManager
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belvovio.ddna.Constants
import com.belvovio.ddna.controller.adapter.MenuOptionsAdapter
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.core.R
import com.belvovio.ddna.listeners.OnKeyboardToggleListener
import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlin.math.abs
import kotlin.math.roundToInt

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE blocks screenshots and keeps the window's content off non-secure displays.
        // It is set in onCreate, so it applies from the first frame.
        if (ConfigurationManager.areSecurityTasksEnabled(this)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }

        window.decorView.setOnSystemUiVisibilityChangeListener { visibility: Int ->
            // Re-apply the immersive flags when the fullscreen flag is reported
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
                hideNavigationBar()
            }
        }
    }

    /**
     * This handler takes a View, which may be null, so it can serve as a click handler. A
     * subclass's navigateToActivity returns true when it has navigated itself; otherwise the
     * normal back behavior runs.
     */
    open fun onBackPressed(view: View?) {
        if (!navigateToActivity()) {
            onBackPressed()
        }
    }

    open fun navigateToActivity(): Boolean = false

    /**
     * This runs from the visibility listener, on focus changes and in every lifecycle callback
     * from onStart to onDestroy, so the hidden-bar state is reapplied whenever it may have been
     * lost.
     */
    protected fun hideNavigationBar() {
        // Keep the window non-focusable while the system UI flags are applied
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        // IMMERSIVE_STICKY lets the bars appear briefly after a swipe and then hide again. The
        // LAYOUT_ flags lay out content as if the bars were already hidden, so the content does
        // not shift when they come and go.
        window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LOW_PROFILE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // Focusability is restored right after the flags are applied; without this the window
        // could not take key input.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Detects and toggles keyboard state
     */
    protected fun addKeyboardToggleListener(listener: OnKeyboardToggleListener?) {
        val root = findViewById<View>(android.R.id.content)
        // A null listener registers nothing.
        if (listener != null) {
            root.viewTreeObserver.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
                // The threshold is 300dp; at a density of 2.0 that is 600px.
                private val pxThreshold = dpToPx(300f)
                private val screenRect = Rect()
                // This starts as null, so the first layout pass always reports either shown or
                // hidden.
                private var lastKeyboardState: Boolean? = null

                override fun onGlobalLayout() {
                    root.getWindowVisibleDisplayFrame(screenRect)
                    // The visible frame shrinks when a keyboard covers the window. For example,
                    // root 2000px and visible 1200px gives a difference of 800, which is over 600,
                    // so onKeyboardShown(800) is called.
                    val heightDiff = abs(screenRect.height() - root.height)
                    val isKeyboardOpen = heightDiff > pxThreshold
                    // Only changes of state notify the listener; repeated layouts in the same
                    // state stay silent.
                    if (lastKeyboardState == null || lastKeyboardState != isKeyboardOpen) {
                        lastKeyboardState = isKeyboardOpen
                        if (isKeyboardOpen) {
                            listener.onKeyboardShown(heightDiff)
                        } else {
                            listener.onKeyboardHidden()
                        }
                    }
                }
            })
        }
    }

    private fun dpToPx(dp: Float): Int {
        // applyDimension multiplies by the display density, and roundToInt rounds to the nearest
        // pixel, so 300dp at density 2.625 gives 787.5, which rounds to 788.
        return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).roundToInt())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hideNavigationBar()
    }

    override fun onResume() {
        super.onResume()
        hideNavigationBar()
    }

    override fun onRestart() {
        super.onRestart()
        hideNavigationBar()
    }

    override fun onStart() {
        super.onStart()
        hideNavigationBar()
    }

    override fun onPause() {
        super.onPause()
        hideNavigationBar()
    }

    override fun onDestroy() {
        super.onDestroy()
        hideNavigationBar()
    }

    override fun onStop() {
        super.onStop()
        hideNavigationBar()
    }

    /**
     * The dialog comes back unshown, so the caller must call show(). A null title leaves the
     * header text empty.
     */
    fun showModalDialog (title: String?,
                         actions: IntArray?,
                         graphSignActions: BooleanArray?,
                         listener: MenuOptionsAdapter.OnOptionClickedListener?): BottomSheetDialog {
        val bottomSheet = BottomSheetDialog(this)
        bottomSheet.setContentView(R.layout.bottom_dialog_options)
        // If the layout lacks a view, the ?. skips the assignment instead of throwing.
        bottomSheet.findViewById<TextView>(R.id.textOption)?.text = title
        val layoutManager = LinearLayoutManager(this@BaseActivity)
        val adapter = MenuOptionsAdapter(this@BaseActivity)
        bottomSheet.findViewById<RecyclerView>(R.id.recyclerView)?.apply {
            this.adapter = adapter
            this.layoutManager = layoutManager
        }
        layoutManager.orientation = RecyclerView.VERTICAL
        bottomSheet.setCancelable(true)
        adapter.setOnOptionClickedListener(listener)
        adapter.setOptions(actions, graphSignActions)
        return bottomSheet
    }

    /**
     * A null message falls back to the generic error string, so ShowMessageActivity always
     * receives a non-null MESSAGE extra.
     */
    private fun createIntentForMessage(message: String?, error: Boolean): Intent =
        Intent(this, ShowMessageActivity::class.java).apply {
            putExtra("ERROR", error)
            putExtra("MESSAGE", message ?: getString(R.string.cryptoki_general_error))
        }

    open fun showMessage(message: String?, error: Boolean) {
        // All showMessage overloads use SHOW_MESSAGE_REQUEST_CODE, so onActivityResult cannot tell
        // them apart by code.
        startActivityForResult(createIntentForMessage(message, error), Constants.SHOW_MESSAGE_REQUEST_CODE)
    }

    /**
     * This overload builds its intent directly rather than calling the open two-argument
     * showMessage, so subclass overrides of that method do not apply here. The share extras are
     * added only when a path is given.
     */
    fun showMessage(message: String?, error: Boolean, signedFileToShare: String?) {
        val intent = createIntentForMessage(message, error)
        if (signedFileToShare != null) {
            intent.putExtra("SHARE_SIGNED_FILE", true)
            intent.putExtra("SIGNED_FILE_PATH", signedFileToShare)
        }
        startActivityForResult(intent, Constants.SHOW_MESSAGE_REQUEST_CODE)
    }

    /**
     * This always shows a success message, and it sets SHARE_TIMESTAMPED_FILE to true even when
     * both paths are null.
     */
    fun showMessage(message: String?, timestampedFile: String?, sourceFile: String?) {
        val intent = createIntentForMessage(message, false)
        intent.putExtra("SHARE_TIMESTAMPED_FILE", true)
        if (timestampedFile != null) {
            intent.putExtra("TIMESTAMPED_FILE_PATH", timestampedFile)
        }
        if (sourceFile != null) {
            intent.putExtra("TIMESTAMPED_SOURCE_FILE_PATH", sourceFile)
        }
        startActivityForResult(intent, Constants.SHOW_MESSAGE_REQUEST_CODE)
    }

    /**
     * This handles the toolbar's up arrow and always returns true, so the event is consumed
     * whichever path runs.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            if (!handleBackPressed()) {
                // Calling super skips any onBackPressed() override in a subclass and runs the
                // AppCompatActivity default.
                super.onBackPressed()
            }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    open fun handleBackPressed(): Boolean = false

    /**
     * This needs a content view with R.id.toolbar already set. The title stays hidden until
     * setupHeaderTitle is called. The back icon is always assigned but is shown only when
     * showBackButton is true.
     */
    open fun setupHeader(showBackButton: Boolean = false) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            this.setDisplayShowTitleEnabled(false)
            this.setDisplayShowHomeEnabled(showBackButton)
            this.setDisplayHomeAsUpEnabled(showBackButton)
            this.setHomeAsUpIndicator(R.drawable.ic_back)
        }
    }

    fun setupHeaderTitle(@StringRes resId: Int) {
        setupHeaderTitle(getString(resId))
    }

    /**
     * This re-enables the title display that setupHeader turned off; it does nothing if there is
     * no support action bar.
     */
    fun setupHeaderTitle(title: String) {
        supportActionBar?.apply {
            this.setDisplayShowTitleEnabled(true)
            this.title = title
        }
    }

    /**
     * Returns true only if both permissions are already granted. Otherwise it requests both and
     * returns false, and the answer arrives in onRequestPermissionsResult with this requestCode.
     */
    protected fun requestLocationPermissions(requestCode: Int): Boolean {
        return if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            // Location permissions already granted
            true
        } else {
            // Request permissions from user
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                requestCode
            )
            false
        }
    }
}
