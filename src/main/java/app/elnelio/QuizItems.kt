/*
 * Builds three cards of the quiz list: genres, criteria and presets. QuizGenresItem adds its own
 * item to a LazyListScope, while the criteria and presets cards are classes that keep palette,
 * state and prefs and draw themselves through invoke inside an item scope. Every tap handler reads
 * the current settings through quizPrefs(prefs) or GenreChip at tap time and writes a full new
 * Prefs through updateQuizPrefs(state, prefs, next). Each card passes its own index (2, 4 or 6) to
 * quizEntrance. The caller owns the genre expansion flag, so it lasts as long as the caller keeps
 * that MutableState.
 */
package app.elnelio

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Карточка «Жанры»: чипы групп, а при больше чем восьми группах — раскрываемая часть и кнопка. */
@OptIn(ExperimentalLayoutApi::class)
fun LazyListScope.QuizGenresItem(
    pal: QuizPalette,
    genreGroups: List<Pair<String, Set<String>>>,
    state: AppState,
    prefs: MutableState<Prefs>,
    genresExpanded: MutableState<Boolean>,
) {
    item {
        QuizBlockCard(pal, quizEntrance(Modifier, 2)) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionTitle("Жанры", pal.textPrimary)
                // One chip lambda serves both rows, so visible and hidden groups look and act the
                // same; GenreChip(pal, state, prefs) returns a function that is then applied to
                // each group.
                val genreChip: @Composable (Pair<String, Set<String>>) -> Unit = { group ->
                    GenreChip(pal, state, prefs)(group)
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // take(8) here and drop(8) below split the list with no overlap and no gap, so
                    // each group is drawn once. For example, 11 groups give 8 always-visible chips
                    // and 3 collapsible ones, and 5 groups give all 5 here and none below.
                    genreGroups.take(8).forEach { genreChip(it) }
                }
                // The size check keeps the hidden row empty if the flag stays true after the list
                // shrinks to eight or fewer groups. It expands over 250 ms and collapses over 200
                // ms.
                AnimatedVisibility(
                    visible = genresExpanded.value && genreGroups.size > 8,
                    enter = expandVertically(animationSpec = tween(250)) + fadeIn(animationSpec = tween(250)),
                    exit = shrinkVertically(animationSpec = tween(200)) + fadeOut(animationSpec = tween(200)),
                ) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        genreGroups.drop(8).forEach { genreChip(it) }
                    }
                }
                // The toggle appears only when there is a remainder to hide, and flipping it
                // changes both the animated row and the button label.
                if (genreGroups.size > 8) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                        TextButton(onClick = { genresExpanded.value = !genresExpanded.value }) {
                            Text(
                                if (genresExpanded.value) "Свернуть жанры" else "Ещё жанры…",
                                color = pal.accent,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Wraps the criteria content in a card at entrance index 4 and is called as an extension on the
 * item scope.
 */
internal class QuizCriteriaItem(
    private val palette: QuizPalette,
    private val state: AppState,
    private val prefsState: MutableState<Prefs>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        QuizBlockCard(palette, quizEntrance(Modifier, 4)) {
        // A new QuizCriteriaContent is built on each recomposition from the same three values and
        // drawn at once.
        QuizCriteriaContent(palette, state, prefsState).invoke()
        }
    }
}

/** Карточка «Пресеты»: сохранённые пресеты и предложения. */
internal class QuizPresetsItem(
    private val pal: QuizPalette,
    private val prefs: MutableState<Prefs>,
    private val state: AppState,
) {
    /**
     * The item scope comes in as a parameter rather than as a receiver, which differs from
     * QuizCriteriaItem.
     */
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
                // With no saved presets the whole row is skipped, so no empty FlowRow adds
                // spacing.
                if (quizPrefs(prefs).presets.isNotEmpty()) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Each saved preset gets a chip that applies it and a button beside it
                        // that removes it.
                        quizPrefs(prefs).presets.forEach { preset ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                BigChip(
                                    "${preset.emoji} ${preset.name}",
                                    false,
                                    card = pal.card,
                                    accent = pal.accent,
                                ) {
                                    // applyPreset builds the new settings from the current ones
                                    // and this preset, and the result replaces the settings as a
                                    // whole.
                                    updateQuizPrefs(
                                        state,
                                        prefs,
                                        applyPreset(quizPrefs(prefs), preset),
                                    )
                                }
                                // Removal copies the current settings with this preset taken out
                                // of presets and keeps every other field unchanged.
                                TextButton(
                                    onClick = {
                                        val next = quizPrefs(prefs).copy(
                                            presets = quizPrefs(prefs).presets - preset,
                                        )
                                        updateQuizPrefs(state, prefs, next)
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
                    // Suggestions are recomputed from the current settings on every recomposition,
                    // so a change written by a tap shows up on the next pass.
                    unsavedPresetSuggestions(quizPrefs(prefs)).forEach { suggestion ->
                        BigChip(
                            "${suggestion.emoji} ${suggestion.name} +",
                            false,
                            card = pal.card,
                            accent = pal.accent,
                        ) {
                            // applyPresetSuggestion builds the next settings from the current ones
                            // and the tapped suggestion, which updateQuizPrefs then stores.
                            updateQuizPrefs(
                                state,
                                prefs,
                                applyPresetSuggestion(quizPrefs(prefs), suggestion),
                            )
                        }
                    }
                }
            }
        }
    }
}
