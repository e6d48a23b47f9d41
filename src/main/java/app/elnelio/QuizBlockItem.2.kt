package app.elnelio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class QuizBlockItem(
    private val palette: QuizPalette,
    private val state: AppState,
    private val prefsState: MutableState<Prefs>,
) {
    /**
     * Runs inside a lazy list item; the content keeps no state, so recreating it on each
     * recomposition loses nothing.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        QuizBlockCard(palette, Modifier.quizEntrance(4)) {
        QuizBlockCardContent(palette, state, prefsState).invoke()
        }
    }
}
