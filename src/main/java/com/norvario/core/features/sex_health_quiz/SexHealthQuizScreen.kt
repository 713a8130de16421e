/*
 * Draws the sexual health quiz's pages in Compose, with every label and text chosen by isSpanish.
 * MyInfoScreen and PlanVisitScreen both go through Fields, which keeps an editable copy of the
 * saved answers and hands the whole list to a cache function on every change. QuestionsScreen
 * reads the visit answers back by position. The view comes from onCreateView as a ComposeView, so
 * the layout hooks stay empty. The page index state is created there and passed, with the
 * fragment, to SexHealthQuizPagerContent.
 */
package com.norvario.core.features.sex_health_quiz

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontWeight
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.utility.OCVArgs

/**
 * The sexual health quiz screen: SexHealthQuizPagerContent shows its four pages, which are drawn
 * here, in Spanish when the app's language is Spanish.
 */
class SexHealthQuiz : OCVFragment() {
    /** Follows the app's language. */
    val isSpanish: State<Boolean> by lazy { mutableStateOf((mAct as ManifestActivity).languageCode == "es") }

    // Each field's label in English and in Spanish, in the order of the cached answers
    private val infoFields = listOf("Name" to "Nombre", "Age" to "Edad", "Pronouns" to "Pronombres")
    /**
     * Order matters: QuestionsScreen shows answers[index] under visitFields[index], so reordering
     * this list changes which label goes with which saved answer.
     */
    private val visitFields = listOf(
        "Reason for the visit" to "Motivo de la visita",
        "Date of the visit" to "Fecha de la visita",
        "Questions for the provider" to "Preguntas para el proveedor"
    )

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = SexHealthQuiz()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun setLayoutID() {}

    override fun onViewInflated() {}

    override fun onClick(v: View?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView =
        ComposeView(requireContext()).apply {
            // Disposes the composition when the view tree's lifecycle owner is destroyed, tying it
            // to the fragment's view rather than to the window.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            // remember keeps the page index, starting at 0, across recompositions.
            // SexHealthQuizPagerContent returns a composable that is called at once with the
            // Scaffold's padding values.
            setContent { Scaffold { SexHealthQuizPagerContent(remember { mutableStateOf(0) }, this@SexHealthQuiz)(it) } }
        }

    /**
     * Each pair holds the English label first and the Spanish one second; the value is read on
     * every call, so callers in composition follow isSpanish.
     */
    private fun label(field: Pair<String, String>) = if (isSpanish.value) field.second else field.first

    @Composable
    fun IntroScreen() {
        Text(
            if (isSpanish.value) "Este cuestionario le ayuda a prepararse para su visita de salud sexual."
            else "This quiz helps you get ready for your sexual health visit."
        )
    }

    @Composable
    fun MyInfoScreen(info: MutableList<String?>?) = Fields(infoFields, info, ::cacheSexHealthInfo)

    @Composable
    fun PlanVisitScreen(answers: MutableList<String?>?) = Fields(visitFields, answers, ::cacheSexHealthQuiz)

    @Composable
    fun QuestionsScreen(answers: MutableList<String?>?) {
        Column {
            visitFields.forEachIndexed { index, field ->
                Text(label(field), fontWeight = FontWeight.Bold)
                // getOrNull and the empty default cover a null or short list, e.g. two saved
                // answers leave the third row blank.
                Text(answers?.getOrNull(index) ?: "")
            }
        }
    }

    /**
     * A text field for each field, starting from its saved answer; every change saves all the
     * answers with save.
     */
    @Composable
    private fun Fields(fields: List<Pair<String, String>>, saved: List<String?>?, save: (MutableList<String>) -> Unit) {
        // remember has no key, so saved is read only on the first composition and later changes to
        // it do not reset the fields. A missing or null answer starts as "", e.g. saved = ["Ana"]
        // with infoFields gives ["Ana", "", ""].
        val answers = remember { fields.indices.map { saved?.getOrNull(it) ?: "" }.toMutableStateList() }
        Column {
            // Each edit passes a fresh copy of all the answers to save, not only the edited one,
            // so the cache gets the full list in field order.
            fields.forEachIndexed { index, field ->
                TextField(
                    value = answers[index],
                    onValueChange = { answers[index] = it; save(answers.toMutableList()) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(label(field)) }
                )
            }
        }
    }
}
