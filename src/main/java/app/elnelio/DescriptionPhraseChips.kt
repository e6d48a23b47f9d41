package app.elnelio

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Готовые подсказки: тап записывает фразу в настройки. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.DescriptionPhraseChips(state: AppState, palette: QuizPalette, prefs: MutableState<Prefs>) {
    // Each tap replaces only the description (freeText). The tap lambda is remembered per phrase, but it
    // reads prefs.value when tapped, so the copy uses the current settings.
    listOf(
        "на вечер вдвоём",
        "корейский триллер",
        "космос",
        "страшное про дом",
        "смешное",
    ).forEach { phrase ->
        val onTap = remember(state, phrase) { { updateQuizPrefs(state, prefs, prefs.value.copy(freeText = phrase)) } }
        Surface(
            onClick = onTap,
            shape = RoundedCornerShape(50),
            color = palette.track,
            contentColor = palette.textSecondary,
        ) {
            // Kept to one line, so FlowRow moves a whole chip down rather than wrapping its text.
            Text(
                phrase,
                Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                fontSize = 13.sp,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
