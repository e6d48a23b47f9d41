/*
 * Renders the quiz card for content type and mood. It reads both values from prefsState.value and
 * writes each change through updateQuizPrefs as a copied Prefs that differs in one field. These
 * reads happen during composition, so a new Prefs in the MutableState recomposes this item and
 * moves the highlighted choice.
 */
package app.elnelio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Формат + настроение: тип segmented, разделитель, чипы настроения.
internal class FormatSettingsItem(
    private val palette: QuizPalette,
    private val state: AppState,
    private val prefsState: MutableState<Prefs>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun LazyItemScope.Content() {
        // Passes 1 to quizEntrance, placing this card after the intro item, which passes 0.
        QuizBlockCard(palette, quizEntrance(Modifier, 1)) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionTitle("Формат и настроение", palette.textPrimary)

                // Тип — segmented control.
                val typeFilter = prefsState.value.typeFilter
                // The lambda is remembered per state, so the control gets the same instance across
                // recompositions. It copies prefsState.value when clicked rather than the captured
                // typeFilter, so fields changed meanwhile are not overwritten.
                val onTypeChange: (String) -> Unit = remember(state) {
                    { v: String -> updateQuizPrefs(state, prefsState, prefsState.value.copy(typeFilter = v)) }
                }
                TypeSegmentedControl(typeFilter, palette.accent, palette.track, onTypeChange)

                // Тонкий разделитель.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(palette.border)
                )

                // Настроение — одна группа чипов, выбранный чип подсвечен.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The first value of each pair is what gets stored in Prefs.mood and the
                    // second is the visible label. A chip is highlighted only when mood equals its
                    // key, so an unknown stored mood highlights none.
                    listOf(
                        "ANY" to "Любое",
                        "LIGHT" to "Лёгкое",
                        "TENSE" to "Напряжённое",
                        "THINK" to "Подумать"
                    ).forEach { (v, label) ->
                        val selected = prefsState.value.mood == v
                        // Keyed by state and v, so each chip keeps its own handler. Tapping the
                        // already selected chip writes the same mood again.
                        val onClick = remember(state, v) {
                            { updateQuizPrefs(state, prefsState, prefsState.value.copy(mood = v)) }
                        }
                        BigChip(label, selected, accent = palette.accent, onClick = onClick)
                    }
                }
            }
        }
    }
}
