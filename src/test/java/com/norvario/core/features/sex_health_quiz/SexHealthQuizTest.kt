/*
 * Checks the sexual health quiz screen only through its visible texts. Answers typed on the My
 * Info and Visit tabs must show on the Questions tab and must survive a fresh launch of the
 * activity. Under the es locale, the labels must switch to Spanish. TestApp.texts is compared as
 * an ordered list, and the Questions checks skip its first four entries.
 */
package com.norvario.core.features.sex_health_quiz

import androidx.compose.ui.semantics.SemanticsProperties
import com.norvario.core.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SexHealthQuizTest {
    @Test
    fun answersAreSavedKeptAndShownOnQuestions() {
        var activity = TestApp.launch().get()
        TestApp.click(activity, "Sexual Health Quiz")
        assertTrue(TestApp.texts(activity).containsAll(listOf("My Info", "Visit", "Questions", "This quiz helps you get ready for your sexual health visit.")))
        TestApp.click(activity, "My Info")
        TestApp.type(activity, "Name", "Sam")
        TestApp.click(activity, "Visit")
        TestApp.type(activity, "Reason for the visit", "Checkup")
        // Typing a date and then clearing it checks that an emptied answer is kept as an empty
        // string, not left at its last value. That is why the list below expects "" after the date
        // label.
        TestApp.type(activity, "Date of the visit", "May 2")
        TestApp.type(activity, "Date of the visit", "")
        TestApp.click(activity, "Questions")
        // Label and answer pairs in screen order. The provider question was never answered, so it
        // shows empty.
        val questions = listOf("Reason for the visit", "Checkup", "Date of the visit", "", "Questions for the provider", "")
        assertEquals(questions, TestApp.texts(activity).drop(4))

        // A second launch builds a new activity, so the answers seen after it cannot come from the
        // first activity's views.
        activity = TestApp.launch().get()
        TestApp.click(activity, "Sexual Health Quiz")
        TestApp.click(activity, "My Info")
        // Reads the field's current editable text from its Compose semantics, not its label.
        assertEquals("Sam", TestApp.node(activity, "Name").config[SemanticsProperties.EditableText].text)
        TestApp.click(activity, "Questions")
        assertEquals(questions, TestApp.texts(activity).drop(4))
    }

    @Test
    @Config(qualifiers = "es")
    fun spanishLabelsFollowTheAppLanguage() {
        val activity = TestApp.launch().get()
        TestApp.click(activity, "Cuestionario de Salud Sexual")
        assertTrue(TestApp.texts(activity).containsAll(listOf("Mi Info", "Visita", "Preguntas")))
        TestApp.click(activity, "Preguntas")
        // Index 4 is the first text after the four skipped entries, the first question's label.
        assertEquals("Motivo de la visita", TestApp.texts(activity)[4])
    }
}
