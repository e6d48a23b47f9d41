package app.elnelio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class QuizBlockItem(
    private val pal: QuizPalette,
    private val prefs: MutableState<Prefs>,
    private val state: AppState,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        QuizBlockCard(pal, quizEntrance(Modifier, 6)) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                SectionTitle("Пресеты", pal.textPrimary)
                Text(
                    "Сохраните набор условий и запускайте подборку одним касанием",
                    color = pal.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The presets row is emitted only when at least one preset is saved. Without saved
                // presets the card shows just the title, hint and suggestions.
                if (quizScreenPrefs(prefs).presets.isNotEmpty()) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        quizScreenPrefs(prefs).presets.forEach { preset ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                BigChip(
                                    "${preset.emoji} ${preset.name}",
                                    false,
                                    containerColor = pal.card,
                                    accentColor = pal.accent,
                                ) {
                                    // Prefs are read again inside the tap handler, so the preset
                                    // is applied to the value current at tap time rather than the
                                    // one captured when this chip was composed.
                                    quizScreenUpdate(
                                        state,
                                        prefs,
                                        quizScreenPrefs(prefs).applyPreset(preset),
                                    )
                                }
                                TextButton(
                                    onClick = {
                                        val next = quizScreenPrefs(prefs).copy(
                                            presets = quizScreenPrefs(prefs).presets - preset,
                                        )
                                        quizScreenUpdate(state, prefs, next)
                                    },
                                ) {
                                    PresetButtonLabel(pal)
                                }
                            }
                        }
                    }
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Unlike the presets row, this row is always emitted, even when no suggestions
                    // remain. The trailing "+" sets suggestion chips apart from saved presets.
                    quizScreenPrefs(prefs).unsavedPresetSuggestions().forEach { suggestion ->
                        BigChip(
                            "${suggestion.emoji} ${suggestion.name} +",
                            false,
                            containerColor = pal.card,
                            accentColor = pal.accent,
                        ) {
                            quizScreenUpdate(
                                state,
                                prefs,
                                quizScreenPrefs(prefs).applyPresetSuggestion(suggestion),
                            )
                        }
                    }
                }
            }
        }
    }
}
