/*
 * Screens reach the activity for the toolbar, toasts, the snackbar and the loading indicator, and
 * register ExtraLifecycleDelegates that it calls from its own activity callbacks. While silenced,
 * a back press goes to the current screen alone. Otherwise it goes to each delegate in the order
 * added until one claims it, then to FragmentCoordinator to leave the newest screen, and to the
 * activity's own handling only when no screen is open. The delegate list is copied before each
 * dispatch, so a delegate may remove itself while being called. The loading indicator ignores
 * screens until unblockLoadingChanges is called.
 */
package com.norvario.core.base

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.norvario.core.R
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ExtraLifecycleDelegate
import kotlin.math.roundToInt

/**
 * The activity that hosts the screens: its toolbar, loading indicator, toast, snackbar and back
 * handling, and the activity events it hands on to the registered ExtraLifecycleDelegates.
 */
open class CoordinatorActivity : AppCompatActivity() {
    var manifestKey: String? = null

    /** The manifest's primary colour, shared with the screens that read it statically. */
    var appColor: Int
        get() = Companion.appColor
        set(value) {
            // Writes to the companion, so every instance and any code reading
            // CoordinatorActivity.appColor statically see the same value.
            Companion.appColor = value
        }

    /**
     * Parsed with Color.parseColor when the toolbar is set; null leaves the title without a colour
     * span.
     */
    var navBarTextColor: String? = null

    /**
     * Kept in the order added, which is the order they are asked in; as an ArrayList, the same
     * delegate added twice is called twice.
     */
    private val delegates = ArrayList<ExtraLifecycleDelegate>()

    /** While true the back press goes to the current screen only. */
    private var silenceBack = false

    /** The loading indicator shows until the first menu is laid out; screens can't hide it before. */
    private var loadingChangesBlocked = true

    companion object {
        var appColor: Int = Color.parseColor("#1565C0")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must hold the snackbar and loading views that later calls find by ID.
        setContentView(R.layout.activity_coordinator)
    }

    fun isNullOrEmpty(text: String?): Boolean = text.isNullOrEmpty()

    /**
     * Converts dp to pixels with rounding: at density 2.75, 10 dp gives 27.5, which rounds to 28.
     */
    fun getDP(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()

    fun setToolbarWithRightIcon(title: String?, rightIcon: Drawable?) {
        val text = SpannableString(title ?: "")
        navBarTextColor?.let { text.setSpan(ForegroundColorSpan(Color.parseColor(it)), 0, text.length, 0) }
        supportActionBar?.apply {
            this.title = text
            setBackgroundDrawable(ColorDrawable(appColor))
            setLogo(rightIcon)
            show()
        }
    }

    fun updateBGToAppColor(view: View) {
        view.setBackgroundColor(appColor)
    }

    fun displayToast(message: String) {
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Shows the message at the bottom of the screen; with an action, a Retry button runs it.
     */
    fun displaySnackbar(message: String, action: Delegate?) {
        runOnUiThread {
            val bar = findViewById<View>(R.id.coordinator_snackbar)
            findViewById<TextView>(R.id.coordinator_snackbar_text).text = message
            findViewById<View>(R.id.coordinator_snackbar_action).apply {
                visibility = if (action == null) View.GONE else View.VISIBLE
                setOnClickListener { bar.visibility = View.GONE; action?.execute() }
            }
            bar.visibility = View.VISIBLE
            // Hides the bar 5000 ms after it is shown; tapping the action hides it at once, before
            // the action runs.
            bar.postDelayed({ bar.visibility = View.GONE }, 5000)
        }
    }

    fun share(subject: String?, text: String?) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(intent, "Share"))
    }

    fun startLoading() {
        // A call while blocked is dropped, not remembered, so it has no effect after unblocking.
        if (!loadingChangesBlocked) findViewById<View>(R.id.coordinator_loading).visibility = View.VISIBLE
    }

    fun stopLoading() {
        if (!loadingChangesBlocked) findViewById<View>(R.id.coordinator_loading).visibility = View.GONE
    }

    fun unblockLoadingChanges() {
        loadingChangesBlocked = false
    }

    /** Called once the menu has been laid out, and again whenever it is on top again. */
    open fun onLayoutCompleted() {}

    fun setSilenceBack(silence: Boolean) {
        silenceBack = silence
    }

    fun addExtraLifecycleDelegate(delegate: ExtraLifecycleDelegate) {
        delegates.add(delegate)
    }

    fun removeDelegate(delegate: ExtraLifecycleDelegate) {
        delegates.remove(delegate)
    }

    @Deprecated("Screens call it to go back")
    override fun onBackPressed() {
        if (silenceBack) {
            // Only the screen hears it and its result is ignored; no delegate is asked and no
            // screen is popped.
            FragmentCoordinator.getInstance().currentFragment()?.onBackPressed()
            return
        }
        if (delegates.toList().any { it.onBackPressed() }) return
        // popBackStack returns false when no screen is open above the menu; only then does the
        // activity's default back handling run.
        if (!FragmentCoordinator.getInstance().popBackStack()) super.onBackPressed()
    }

    @Deprecated("Handed on to the delegates")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        delegates.toList().forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        delegates.toList().forEach { it.onNewIntent(intent) }
    }

    /**
     * any stops at the first delegate that returns true; super runs only when none did.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        delegates.toList().any { it.onKeyUp(keyCode, event) } || super.onKeyUp(keyCode, event)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        delegates.toList().forEach { it.onPermissions(requestCode, permissions, grantResults) }
    }
}
