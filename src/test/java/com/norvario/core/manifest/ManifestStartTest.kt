package com.norvario.core.manifest

import com.norvario.core.TestApp
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManifestStartTest {
    @Test
    fun startShowsTheMenuOfTheBackendsManifest() {
        val activity = TestApp.launch().get()
        val texts = TestApp.texts(activity)
        println(texts)
        assertTrue(texts.containsAll(listOf("Weather", "Parks", "City Website")))
    }
}
