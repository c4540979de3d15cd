package com.privaria.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Records the chosen option; a correct answer raises the score and gives a haptic tap.
private fun onOptionPicked(
    option: String,
    q: Tajweed.Question,
    context: Context,
    pickedAnswer: MutableState<String?>,
    quizScore: MutableIntState
) {
    // Stored for every pick, right or wrong.
    pickedAnswer.value = option
    // Exact, case-sensitive match; any difference in spacing or letters counts as wrong.
    val isCorrect = option == q.answer
    if (isCorrect) {
        quizScore.intValue = quizScore.intValue + 1
        Haptics.tap(context)
    }
}
