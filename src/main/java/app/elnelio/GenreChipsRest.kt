/*
 * Renders every genre group after the eighth through the supplied chip composable. It splits the
 * list at the same index as GenreChipsFirstEight.
 */
package app.elnelio

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/** Genre chips after the first 8 */
@OptIn(ExperimentalLayoutApi::class)
internal class GenreChipsRest(
    private val genreGroups: List<Pair<String, Set<String>>>,
    private val genreChip: @Composable (Pair<String, Set<String>>) -> Unit
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // With eight or fewer groups, drop yields an empty list and nothing is emitted.
        genreGroups.drop(8).forEach { group -> genreChip(group) }
    }
}
