/*
 * Draws one chip for a genre group and toggles the whole group in the genre preferences when it is
 * tapped. A group counts as selected if any of its genres is already chosen. A click then removes
 * all of them, or else adds all, and passes the new prefs to updateQuizPrefs.
 */
package app.elnelio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

/** Genre chip */
internal class GenreChip(
    private val pal: QuizPalette,
    private val appState: AppState,
    private val prefs: MutableState<Prefs>
) {
    @Composable
    operator fun invoke(group: Pair<String, Set<String>>) {
        val (genre, groupGenres) = group
        // Example: groupGenres {a, b} with prefs genres {b, c} gives selected = true.
        val selected = groupGenres.any { it in prefs.value.genres }

        BigChip(
            emoji = "${genreEmoji(genre)} $genre",
            selected = selected,
            elevation = 2.dp,
            card = pal.card,
            accent = pal.accent,
            onClick = remember(selected, groupGenres, appState) {
                {
                    // The remembered lambda is rebuilt only when selected, the group or appState
                    // changes, and it reads prefs.value at click time.
                    val g = prefs.value.genres
                    // In the example, a click yields {c}. Starting from {c} alone, it would yield
                    // {a, b, c}.
                    val new = if (selected) g - groupGenres else g + groupGenres
                    updateQuizPrefs(appState, prefs, prefs.value.copy(genres = new))
                }
            }
        )
    }
}
