/*
 * Renders the quiz's search-criteria form as one vertical column: a title, an era slider, two
 * balance sliders, four titled chip rows and a hide-watched switch. The chip rows are built by
 * separate composables that get the same palette, state and prefs holder, so their edits also go
 * through updateQuizPrefs. Each edit replaces the whole Prefs value, and fields not named in copy
 * keep their current values. Reading prefsState.value while composing makes the form recompose
 * whenever that value is replaced.
 */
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
 * and writes back through updateQuizPrefs with a changed copy of Prefs.
 */
internal class QuizCriteriaContent(
    private val palette: QuizPalette,
    private val state: AppState,
    private val prefsState: MutableState<Prefs>,
) {
    /**
     * Declared as an operator, so a held instance is drawn by calling it like a function.
     */
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionTitle("Критерии поиска", palette.textPrimary)
            // The slider works in step indices while Prefs stores the era value, so the value is
            // converted both ways; any move also sets eraSet.
            EraSnapSlider(eraStepIndexForValue(prefsState.value.era), palette.accent) { step ->
                updateQuizPrefs(
                    state,
                    prefsState,
                    prefsState.value.copy(
                        eraSet = true,
                        era = eraStepValue(step),
                    ),
                )
            }
            // labelFor turns the current slider position into the bubble text. The callback writes
            // only ratingVsPop, so the other criteria stay as they are.
            SliderRow(
                leftLabel = "По рейтингу",
                rightLabel = "По популярности",
                value = prefsState.value.ratingVsPop,
                labelFor = { v: Float -> ratingVsPopBubbleLabel(v) },
                color = palette.accent,
            ) { updateQuizPrefs(state, prefsState, prefsState.value.copy(ratingVsPop = it)) }
            // Works the same way as the row above, but reads and writes hitsVsRare.
            SliderRow(
                leftLabel = "Только хиты",
                rightLabel = "Редкое кино",
                value = prefsState.value.hitsVsRare,
                labelFor = { v: Float -> hitsVsRareBubbleLabel(v) },
                color = palette.accent,
            ) { updateQuizPrefs(state, prefsState, prefsState.value.copy(hitsVsRare = it)) }
            // The title is passed to the row, and the chip content inside decides which Prefs
            // fields it changes.
            CriteriaChipRow(title = "Рейтинг не ниже") {
                RatingChipsContent(palette, state, prefsState)
            }
            CriteriaChipRow(title = "Длительность") {
                RuntimeMaxChips(palette, state, prefsState)
            }
            CriteriaChipRow(title = "Годы") {
                YearWindowChips(palette, state, prefsState)
            }
            CriteriaChipRow(title = "Страна") {
                CountryChips(palette, state, prefsState)
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // weight(1f) lets the label take the width the switch leaves free, which keeps the
                // switch at the row's end. With softWrap off and one line allowed, long text is
                // cut off rather than wrapped.
                Text("Не показывать просмотренное", color = palette.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f), softWrap = false, maxLines = 1)
                // The switch takes no local state: it shows hideWatched and sends each toggle back
                // as a new Prefs copy.
                Switch(checked = prefsState.value.hideWatched, onCheckedChange = {
                    updateQuizPrefs(state, prefsState, prefsState.value.copy(hideWatched = it))
                })
            }
        }
    }
}
