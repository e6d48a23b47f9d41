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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Карточка «Жанры»: чипы групп, а при больше чем восьми группах — раскрываемая часть и кнопка. */
@OptIn(ExperimentalLayoutApi::class)
fun LazyListScope.QuizBlockItem(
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
                // One shared lambda, so both rows draw chips the same way.
                val genreChip: @Composable (Pair<String, Set<String>>) -> Unit = { group ->
                    GenreChip(group, pal, state, prefs)
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The first eight groups are always shown. With fewer than eight, all of them
                    // land here, and an empty list gives an empty row.
                    genreGroups.take(8).forEach { genreChip(it) }
                }
                // Showing this part needs both the flag and more than eight groups, so a flag left
                // on after the list shrinks shows nothing. It expands in 250 ms and collapses in
                // 200 ms.
                AnimatedVisibility(
                    visible = genresExpanded.value && genreGroups.size > 8,
                    enter = expandVertically(animationSpec = tween(250)) + fadeIn(animationSpec = tween(250)),
                    exit = shrinkVertically(animationSpec = tween(200)) + fadeOut(animationSpec = tween(200)),
                ) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // This holds the groups from the ninth on. With 11 groups, this row gets 3
                        // chips.
                        genreGroups.drop(8).forEach { genreChip(it) }
                    }
                }
                // The button exists only while some groups can be hidden. The expanded flag keeps
                // its value across changes in list size.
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
