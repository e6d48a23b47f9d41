/*
 * Renders the quiz card for free-text search as one item of a lazy list. It shows a two-line text
 * field bound to prefsState.value.freeText, the shared chip row, a feedback line and a button that
 * starts the deck in SearchMode.BY_DESCRIPTION. Each edit hands a copied Prefs to updateQuizPrefs
 * together with state. The feedback line and the button's enabled flag both read that same
 * prefsState. Focusing the field scrolls listState to descIndex, so the caller passes this item's
 * position in the list.
 */
package app.elnelio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LazyItemScope.QuizDescriptionItem(
    palette: QuizPalette,
    state: AppState,
    scope: CoroutineScope,
    listState: LazyListState,
    request: ParsedRequest,
    prefsState: MutableState<Prefs>,
    descIndex: Int,
) {
    // delayIndex 3 is the value this card passes to quizEntrance for its entrance modifier.
    QuizBlockCard(palette, quizEntrance(Modifier, delayIndex = 3)) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionTitle("Умный поиск", palette.textPrimary)
            // Every keystroke copies the whole Prefs and changes only freeText, so other quiz
            // answers survive editing.
            AppTextField(
                value = prefsState.value.freeText,
                onValueChange = {
                    updateQuizPrefs(state, prefsState, prefsState.value.copy(freeText = it))
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusEvent { focusState ->
                        // Bring the description section into view while the field is being edited
                        if (focusState.isFocused) {
                            // The scroll runs in a coroutine on the caller's scope, and the
                            // isFocused check keeps losing focus from scrolling as well.
                            scope.launch { scrollToDescSection(listState, descIndex) }
                        }
                    },
                placeholder = "Например: лёгкое на вечер вдвоём, до полутора часов",
                maxLines = 2,
                enabled = true,
            )
            // FlowRow wraps the chips onto new lines, with 8dp gaps both ways, once they exceed
            // the card width.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                QuizChipsRow(state, palette, prefsState)
            }
            // The feedback appears only when the text holds a non-whitespace character, so spaces
            // alone hide it.
            if (prefsState.value.freeText.isNotBlank()) {
                // The summary is derived from the request the caller already parsed, not from
                // freeText directly.
                val appliedSummary = Recommender.appliedSummary(request)
                // A blank summary means nothing was recognised, so the muted colour says the other
                // answers will drive the pick.
                if (appliedSummary.isNotBlank()) {
                    Text(
                        text = "Понял так: $appliedSummary",
                        style = MaterialTheme.typography.bodyMedium,
                        color = palette.accent,
                    )
                } else {
                    Text(
                        text = "Пока ничего не распознал — подберу по остальным ответам.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = palette.textSecondary,
                    )
                }
            }
            // The same blankness test gates the button, so a description of only spaces cannot
            // start this search mode.
            val freeTextNonBlank = prefsState.value.freeText.isNotBlank()
            Button(
                onClick = { state.startDeck(SearchMode.BY_DESCRIPTION) },
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 56.dp),
                enabled = freeTextNonBlank,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = palette.accent,
                    contentColor = palette.onAccent,
                ),
            ) {
                Text("Подобрать по описанию")
            }
        }
    }
}
