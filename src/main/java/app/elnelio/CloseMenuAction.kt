/*
 * Closes this item's menu by nulling the shared menu id, but only while it still matches.
 */
package app.elnelio

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(
    private val item: TitleItem,
    private val menuForId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (menuForId.value == item.id) menuForId.value = null
    }
}
