/*
 * Renders one mini chip per shelf chip option inside a flow row. A chip is marked on when its id
 * equals the shared chip state, and clicking a chip writes that id back.
 */
package app.elnelio

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalLayoutApi::class)
internal class ShelfChipRow(
    private val pal: ShelfPalette,
    private val chip: MutableState<ShelfChip>,
) : @Composable (FlowRowScope) -> Unit {

    @Composable
    override fun invoke(scope: FlowRowScope) {
        shelfChipOptions().forEach { (id, label) ->
            val on = chip.value == id
            ShelfMiniChip(label, on, pal) { chip.value = id }
        }
    }
}
