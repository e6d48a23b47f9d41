/*
 * Draws one BigChip per minimum-rating option, from "any" (0) up to 8.5. A tap stores that
 * option's value as ratingMin through updateQuizPrefs. A chip shows as selected when the stored
 * value lies within 0.01 of its own.
 */
package app.elnelio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlin.math.abs

@Composable
fun RatingChipsContent(
    palette: QuizPalette,
    state: AppState,
    prefsState: MutableState<Prefs>,
) {
    for ((floatValue, label) in listOf(
        0f to "Любой",
        6f to "★ 6+",
        7f to "★ 7+",
        8f to "★ 8+",
        8.5f to "★ 8.5+",
    )) {
        // Ratings are floats, so compare with a small tolerance
        val selected = abs(
            prefsState.value.ratingMin - floatValue
        ) < 0.01f
        // For example, a stored 8.499 lights the 8.5 chip, while 8.45 lights none.
        BigChip(
            label,
            selected = selected,
            selectedContent = palette.card,
            defaultContent = palette.accent,
            onClick = {
                updateQuizPrefs(
                    state,
                    prefsState,
                    prefsState.value.copy(ratingMin = floatValue),
                )
            },
        )
    }
}
