/*
 * Emits one TasteThemeChip for each tag in topTags, in list order, for use as FlowRow content, and
 * an empty list draws nothing.
 */
package app.elnelio

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@OptIn(ExperimentalLayoutApi::class)
internal class StatsTasteChips(
    private val topTags: List<String>,
    private val pal: StatsPalette,
) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        topTags.forEach { tag ->
            TasteThemeChip(tag, pal)
        }
    }
}
