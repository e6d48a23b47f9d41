/*
 * Marks this item as selected by writing its id into the shared selection state.
 */
package app.elnelio

import androidx.compose.runtime.MutableState

internal class SelectTitleAction(
    private val item: TitleItem,
    private val selectedId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedId.value = item.id
    }
}
