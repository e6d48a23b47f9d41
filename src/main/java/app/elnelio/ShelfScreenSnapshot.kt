package app.elnelio

// Returns the entries shown for the current tab, plus the "want" titles in NEW order.
suspend fun filterShelfSnapshot(
    entriesSnap: List<Pair<TitleItem, Verdict>>,
    tabSnap: VerdictKind,
    chipSnap: ShelfChip,
    qSnap: String,
    sortSnap: ShelfSortMode,
): Pair<List<Pair<TitleItem, Verdict>>, List<TitleItem>> {
    val shown = shelfFilter(entriesSnap, tabSnap, chipSnap, qSnap, sortSnap)
    // The want titles reuse the chip and query but are always sorted NEW, whatever the tab or
    // sort.
    val wantSort = shelfFilter(entriesSnap, VerdictKind.WANT, chipSnap, qSnap, ShelfSortMode.NEW)
    return shown to wantSort.map { it.first }
}
