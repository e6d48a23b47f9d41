/*
 * Shows single-choice runtime-limit chips; a tap stores that chip's minute value as runtimeMax via
 * updateQuizPrefs, and retapping keeps it set.
 */
package app.elnelio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RuntimeMaxChips(
    palette: QuizPalette,
    state: AppState,
    prefs: MutableState<Prefs>,
) {
    // Value 0 means no limit.
    listOf(0 to "Любая", 90 to "до 90 мин", 120 to "до 2 ч", 150 to "до 2,5 ч").forEach { (v, l) ->
        val sel = quizPrefs(prefs).runtimeMax == v
        BigChip(l, sel, card = palette.card, accent = palette.accent, onClick = {
            updateQuizPrefs(state, prefs, quizPrefs(prefs).copy(runtimeMax = v))
        })
    }
}
