/*
 * Asks the app state to transfer this item's id to SKIP.
 */
package app.elnelio

internal class SkipAction(
    private val state: AppState,
    private val item: TitleItem,
) : () -> Unit {
    override fun invoke() {
        state.transfer(item.id, VerdictKind.SKIP)
    }
}
