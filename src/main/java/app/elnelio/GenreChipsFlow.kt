/*
 * Lays out the genre groups beyond the eighth in a wrapping row. Each chip is drawn by
 * GenreChipsRest, which gets this class's list and chip composable.
 */
package app.elnelio

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** FlowRow with genre chips */
internal class GenreChipsFlow(
    private val genreGroups: List<Pair<String, Set<String>>>,
    private val genreChip: @Composable (Pair<String, Set<String>>) -> Unit
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Chips wrap onto new lines when the row fills. An 8dp gap separates chips and wrapped
        // lines, with 8dp of padding above the block.
        FlowRow(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A new GenreChipsRest is built on each recomposition, and the FlowRow receiver is
            // passed as its scope.
            GenreChipsRest(genreGroups, genreChip)(this)
        }
    }
}
