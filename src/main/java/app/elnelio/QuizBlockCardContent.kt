package app.elnelio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Criteria form for the quiz. It keeps no state of its own: every control reads prefsState.value
 * and writes back through update with a changed copy of Prefs.
 */
internal class QuizBlockCardContent(
    private val palette: QuizPalette,
    private val state: AppState,
    private val prefsState: MutableState<Prefs>,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionTitle("Критерии поиска", palette.textPrimary)
            // The slider works in step indices while Prefs stores the era value, so the value is
            // converted both ways; any move also sets eraTouched.
            EraSnapSlider(eraStepIndexForValue(prefsState.value.era), palette.accent) { step ->
                update(
                    state,
                    prefsState,
                    prefsState.value.copy(
                        eraTouched = true,
                        era = eraStepValue(step),
                    ),
                )
            }
            SliderRow(
                leftLabel = "По рейтингу",
                rightLabel = "По популярности",
                value = prefsState.value.ratingVsPop,
                labelFor = { v: Float -> ratingVsPopBubbleLabel(v) },
                color = palette.accent,
            ) { update(state, prefsState, prefsState.value.copy(ratingVsPop = it)) }
            SliderRow(
                leftLabel = "Только хиты",
                rightLabel = "Редкое кино",
                value = prefsState.value.hitsVsRare,
                labelFor = { v: Float -> hitsVsRareBubbleLabel(v) },
                color = palette.accent,
            ) { update(state, prefsState, prefsState.value.copy(hitsVsRare = it)) }
            CriteriaChipRow(title = "Рейтинг не ниже") {
                ratingChips(palette, state, prefsState)
            }
            CriteriaChipRow(title = "Длительность") {
                durationChips(palette, state, prefsState)
            }
            CriteriaChipRow(title = "Годы") {
                yearChips(palette, state, prefsState)
            }
            CriteriaChipRow(title = "Страна") {
                countryChips(palette, state, prefsState)
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Weight 1f gives the label whatever width the Switch leaves; with one line and no
                // wrapping, a long label is cut off instead of pushing the Switch aside.
                Text("Не показывать просмотренное", color = palette.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f), softWrap = false, maxLines = 1)
                Switch(checked = prefsState.value.hideWatched, onCheckedChange = {
                    update(state, prefsState, prefsState.value.copy(hideWatched = it))
                })
            }
        }
    }
}
