/*
 * Renders the quiz as a padded column, with a four-tab pager header above the screen for the
 * selected page. The same pagerState is passed to HPager and read to choose the screen, so header
 * and content follow one index. Tab labels switch to Spanish when quiz.isSpanish is true.
 */
package com.norvario.core.features.sex_health_quiz

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvario.core.components.HPager

/**
 * Implements the composable function type taking PaddingValues, so an instance can be passed
 * wherever such a content lambda is expected.
 */
internal class SexHealthQuizPagerContent(private val pagerState: MutableState<Int>, private val quiz: SexHealthQuiz): @Composable (PaddingValues) -> Unit {

  @Composable
  override fun invoke(padding: PaddingValues
  ) {
    Column(
      modifier = Modifier
        .padding(10.dp)
        .padding(padding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

      Box(modifier = Modifier.align(Alignment.CenterHorizontally), contentAlignment = Alignment.TopStart) {
        if (quiz.isSpanish.value){
          HPager(pagerState, listOf("Intro", "Mi Info", "Visita", "Preguntas"))
        }else {
          HPager(pagerState, listOf("Intro", "My Info", "Visit", "Questions"))
        }
      }

      // Any page index outside 0..3 falls back to the intro screen
      when(pagerState.value){
        0 -> {quiz.IntroScreen()}
        // Page 1 gets the "CachedInfo" list, while pages 2 and 3 both read "CachedFields"; the
        // list is reloaded on each recomposition and is null if nothing was cached.
        1 -> {quiz.MyInfoScreen(loadSexHealthInfoCache())}
        2 -> {quiz.PlanVisitScreen(loadSexHealthQuizCache())}
        3 -> {quiz.QuestionsScreen(loadSexHealthQuizCache())}
        else -> {quiz.IntroScreen()}
      }
    }
  }

}
