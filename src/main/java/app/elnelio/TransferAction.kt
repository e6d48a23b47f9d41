/*
 * Asks the app state to transfer this item's id to the kind passed in.
 */
package app.elnelio

internal class TransferAction(
    private val state: AppState,
    private val item: TitleItem,
) : (VerdictKind) -> Unit {
    override fun invoke(kind: VerdictKind) {
        state.transfer(item.id, kind)
    }
}
