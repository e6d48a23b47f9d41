/*
 * Shows one chip per quiz viewing context, highlights the one matching the stored context, and
 * saves a tapped key through updateQuizPrefs.
 */
package app.elnelio

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Row of chips for picking the viewing context in the quiz.
@OptIn(ExperimentalLayoutApi::class)
internal class QuizContextChips(
    private val palette: QuizPalette,
    private val state: AppState,
    private val prefs: MutableState<Prefs>
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // The keys are what gets stored in prefs and compared for selection; the labels are only
        // displayed.
        val items = listOf(
            "AUTO" to "Само (по времени)",
            "ALONE" to "Один",
            "TOGETHER" to "Вдвоём",
            "FAMILY" to "С семьёй",
            "FRIENDS" to "С друзьями",
            "BED" to "Перед сном",
            "ROAD" to "В дороге",
        )
        items.forEach { (key, label) ->
            val selected = prefs.value.context == key
            // If the stored context matches no key, every chip stays unselected. Each tap copies
            // the current prefs and replaces only the context.
            BigChip(
                text = label,
                selected = selected,
                accent = palette.accent,
                onClick = { updateQuizPrefs(state, prefs, prefs.value.copy(context = key)) },
            )
        }
    }
}
