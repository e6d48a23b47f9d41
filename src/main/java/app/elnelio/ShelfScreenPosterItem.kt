/*
 * Draws one shelf grid cell: the grid passes an index, the code looks up that title and its
 * verdict, wraps the card in an item-animated Box and gives ShelfPosterCard a set of callbacks.
 * Cells share two MutableStates, menuForId and selectedId.
 */
package app.elnelio

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class ShelfScreenPosterItem(
    private val items: List<Pair<TitleItem, Verdict>>,
    private val palette: ShelfPalette,
    private val state: AppState,
    private val context: Context,
    private val menuForId: MutableState<String?>,
    private val selectedId: MutableState<String?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must fall within items, or the lookup throws IndexOutOfBoundsException.
        val (item, verdict) = items[index]
        Box(
            with(scope) { Modifier.animateItem() },
        ) {
            // Only the cell whose item.id equals menuForId shows its menu, and a null value leaves
            // every menu closed.
            val menuOpen = menuForId.value == item.id
            // Each callback is remembered against its item and, where used, state or context, so
            // recomposition reuses the same objects until those keys change.
            val onSelect = remember(item) { SelectTitleAction(item, selectedId) }
            val onMenuOpen = remember(item) { OpenMenuAction(item, menuForId) }
            val onMenuClose = remember(item) { CloseMenuAction(item, menuForId) }
            val onTagToggle = remember(state, item) { { tag: String -> state.taste.toggleTag(item, tag) } }
            val onWatch = remember(state, item) { { state.taste.recordWatch(item) } }
            val onShare = remember(context, item) { { shareTitle(context, item) } }
            val onTransfer = remember(state, item) { TransferAction(state, item) }
            val onRemove = remember(state, item) { SkipAction(state, item) }
            ShelfPosterCard(item, verdict, palette, menuOpen, onSelect, onMenuOpen, onMenuClose, onTagToggle, onWatch, onShare, onTransfer, onRemove)
        }
    }
}
