package com.norvario.core

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.ManifestParser
import com.norvario.core.manifest.builders.ManifestBuilder
import com.norvario.stubs.StubBackend
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.URI
import java.time.Duration

/**
 * Runs the app as a user would under Robolectric: the stub backend on the port of the
 * backend_url setting, the launcher activity, and the taps and text on its Compose screens.
 */
object TestApp {
    private var backend: StubBackend? = null
    private var app: ActivityController<ManifestActivity>? = null

    /** True after stopBackend, until startBackend: launch then starts the app with no backend. */
    private var stopped = false

    fun startBackend() {
        stopped = false
        if (backend == null) {
            val port = URI(RuntimeEnvironment.getApplication().getString(R.string.backend_url)).port
            backend = StubBackend(port).start()
        }
    }

    fun stopBackend() {
        stopped = true
        backend?.stop()
        backend = null
    }

    /** Starts the app anew, as after a restart of its process, and waits until its menu is shown. */
    fun launch(): ActivityController<ManifestActivity> {
        if (!stopped) startBackend()
        finish()
        val instance = TransactionCoordinator::class.java.getDeclaredField("instance")
        instance.isAccessible = true
        instance.set(null, null)
        ManifestParser.getInstance().currentManifest = null
        ManifestBuilder.getInstance().setLaunchPopupCurrent(false)
        ManifestBuilder.getInstance().isLaunchPopupShown = false
        val controller = Robolectric.buildActivity(ManifestActivity::class.java).setup()
        app = controller
        waitFor { ManifestParser.getInstance().currentManifest?.built == true }
        while (shadowOf(controller.get()).nextStartedActivity != null) Unit // the menu's permission requests
        return controller
    }

    /** Closes the app that runs, and lets its last frames run. */
    fun finish() {
        val last = app ?: return
        app = null
        if (!last.get().isDestroyed) last.pause().stop().destroy()
        idle()
    }

    /** Runs the main thread until the condition holds. */
    fun waitFor(seconds: Long = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            Thread.sleep(10)
        }
    }

    /** Runs the main thread for a few frames, so that Compose has settled. */
    fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /** The Compose nodes of the screen on top: the newest screen opened, else the menu. */
    fun nodes(activity: ManifestActivity): List<SemanticsNode> {
        val top = FragmentCoordinator.getInstance().currentFragment()?.view ?: activity.window.decorView
        return composeViews(top).flatMap { tree((it.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode) }
    }

    fun texts(activity: ManifestActivity): List<String> =
        nodes(activity).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun node(activity: ManifestActivity, text: String): SemanticsNode = nodes(activity).first { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)
    }

    fun click(activity: ManifestActivity, text: String) {
        node(activity, text).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun type(activity: ManifestActivity, label: String, text: String) {
        node(activity, label).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    private fun tree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { tree(it) }

    private fun composeViews(view: View): List<ComposeView> = when (view) {
        is ComposeView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
