/*
 * Renders the opening item of the quiz list: a headline, a one-line hint and a collapsed card
 * whose preview is QuizContextPreview. The class keeps the palette, context string, AppState and
 * prefs holder from its constructor and hands them to that preview unchanged. Content is an
 * extension on LazyItemScope, so it can only be called from inside a lazy list item.
 */
package app.elnelio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Первый пункт квиза: заголовок, подзаголовок и карточка с контекстом.
internal class QuizIntroItem(
    private val palette: QuizPalette,
    private val autoContextNow: String,
    private val state: AppState,
    private val prefsState: MutableState<Prefs>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Passes 0 to quizEntrance, where the format item passes 1, so this item takes the first
        // slot in that sequence.
        Column(quizEntrance(Modifier, 0)) {
            Text(
                "Что вы хотите посмотреть?",
                modifier = Modifier.fillMaxWidth(),
                color = palette.textPrimary,
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Ответьте на несколько вопросов — и листайте карточки.",
                color = palette.textSecondary,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(14.dp))
            // collapsedPreview is true, so the card shows only its preview. That preview is the
            // one place here where autoContextNow, state and prefsState are used.
            QuizBlockCard(
                palette = palette,
                collapsedPreview = true,
                previewContent = {
                    QuizContextPreview(palette, autoContextNow, state, prefsState)
                },
            )
        }
    }
}
