/*
 * Draws a chip per countryChips() entry, lit when its region is in the quiz prefs' langs; each
 * change goes through updateQuizPrefs with the app state.
 */
package app.elnelio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Country chips; each tap toggles the chip's region in the selected languages.
@Composable
internal fun CountryChips(
    palette: QuizPalette,
    state: AppState,
    prefs: MutableState<Prefs>,
) {
    countryChips().forEach { (region, lab) ->
        val sel = region in quizPrefs(prefs).langs
        // On tap it rereads quizPrefs(prefs) rather than relying on sel, so it toggles against the
        // current langs.
        BigChip(lab, sel, card = palette.card, accent = palette.accent, onClick = {
            updateQuizPrefs(
                state,
                prefs,
                quizPrefs(prefs).copy(
                    langs = if (region in quizPrefs(prefs).langs) quizPrefs(prefs).langs - region else quizPrefs(prefs).langs + region,
                ),
            )
        })
    }
}
