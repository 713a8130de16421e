package com.norvario.core

import android.graphics.Bitmap
import android.graphics.Canvas
import com.norvario.core.base.coordinators.FragmentCoordinator
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): starts the app under Robolectric against the stub backend,
 * prints what the main menu shows, writes a screenshot of it, then taps the feature named by
 * -Dtap (Weather unless told) and prints the screen that it opened.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = TestApp.launch().get()
        println("Toolbar: ${activity.supportActionBar?.title}")
        println("Main menu: ${TestApp.texts(activity)}")

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/main-menu.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")

        val feature = System.getProperty("tap") ?: "Weather"
        TestApp.click(activity, feature)
        runCatching { TestApp.waitFor(5) { TestApp.texts(activity).isNotEmpty() } } // a screen that loads its content
        val screen = FragmentCoordinator.getInstance().currentFragment()
        println("Tapped $feature, opened: ${screen?.javaClass?.simpleName} titled ${activity.supportActionBar?.title}")
        println("It shows: ${TestApp.texts(activity).ifEmpty { textViews(screen?.view) }}")
    }

    private fun textViews(view: android.view.View?): List<String> = when (view) {
        is android.widget.TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
