package app.elnelio

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Grid item span by index: applies [span] to the item at that position.
 */
internal class ItemSpanLambda(
    private val span: (LazyGridItemSpanScope, TitleItem) -> GridItemSpan,
    private val items: List<TitleItem>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The scope passes through unchanged so span can read maxLineSpan; an out-of-range index
     * throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
