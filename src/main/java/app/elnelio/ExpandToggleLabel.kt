/*
 * Shows the expand or collapse label for the genre list in the palette accent colour, chosen by
 * the shared expanded flag.
 */
package app.elnelio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Toggle label */
internal class ExpandToggleLabel(
    private val pal: QuizPalette,
    private val genresExpanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading genresExpanded.value here subscribes this text to the state, so a toggle made
        // elsewhere recomposes the label.
        Text(
            if (genresExpanded.value) "Свернуть ▴" else "Показать ещё ▾",
            color = pal.accent
        )
    }
}
