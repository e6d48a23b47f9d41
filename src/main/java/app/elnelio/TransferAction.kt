package app.elnelio

/**
 * Moves this item to the chosen list through AppState.transfer.
 */
private class TransferAction(
    private val state: AppState,
    private val item: TitleItem,
) : (VerdictKind) -> Unit {
    override fun invoke(kind: VerdictKind) {
        state.transfer(item.id, kind)
    }
}
