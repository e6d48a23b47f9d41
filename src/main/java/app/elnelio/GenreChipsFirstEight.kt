/*
 * Renders at most the first eight genre groups, each through the supplied chip composable, keeping
 * list order.
 */
package app.elnelio

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/** First 8 genre chips */
@OptIn(ExperimentalLayoutApi::class)
internal class GenreChipsFirstEight(
    private val genreGroups: List<Pair<String, Set<String>>>,
    private val genreChip: @Composable (Pair<String, Set<String>>) -> Unit
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // With fewer than eight groups, take returns all of them, so every chip is drawn.
        genreGroups.take(8).forEach { group -> genreChip(group) }
    }
}
