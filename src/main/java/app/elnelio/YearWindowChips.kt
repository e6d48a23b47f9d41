package app.elnelio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Year-window chips; tapping the selected window again clears the year filter.
@Composable
internal fun YearWindowChips(
    palette: QuizPalette,
    state: AppState,
    prefs: MutableState<Prefs>,
) {
    yearWindows().forEach { (rng, lab) ->
        val sel = quizPrefs(prefs).yearFrom == rng.first && quizPrefs(prefs).yearTo == rng.second
        BigChip(lab, sel, card = palette.card, accent = palette.accent, onClick = {
            updateQuizPrefs(
                state,
                prefs,
                if (sel) {
                    // Tapping the active window again clears the year filter
                    quizPrefs(prefs).copy(yearFrom = 0, yearTo = 0, eraSet = false)
                } else {
                    // Both branches also set eraSet to false.
                    quizPrefs(prefs).copy(yearFrom = rng.first, yearTo = rng.second, eraSet = false)
                },
            )
        })
    }
}
