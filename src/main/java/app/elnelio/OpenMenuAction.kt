/*
 * Opens this item's menu by storing its id in the shared menu state, replacing any other.
 */
package app.elnelio

import androidx.compose.runtime.MutableState

internal class OpenMenuAction(
    private val item: TitleItem,
    private val menuForId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuForId.value = item.id
    }
}
