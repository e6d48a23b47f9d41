package app.elnelio

/**
 * Transfers this item to SKIP, taking no kind argument.
 */
private class SkipAction(
    private val state: AppState,
    private val item: TitleItem,
) : () -> Unit {
    override fun invoke() {
        state.transfer(item.id, VerdictKind.SKIP)
    }
}
