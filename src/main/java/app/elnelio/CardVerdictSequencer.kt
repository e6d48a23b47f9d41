package app.elnelio

/** Per-card verdict gate: one card at a time may own an action, and a card that consumed its one action never takes another. */
class CardVerdictSequencer {

    private var _lockedItemId: String? = null
    val lockedItemId: String? get() = _lockedItemId

    /**
     * Only reset() empties this set, so a consumed id stays blocked from tryLock.
     */
    private val consumed = mutableSetOf<String>()

    /** A card may be targeted ONLY while nothing else owns the lock and it hasn't consumed its own action. */
    fun tryLock(itemId: String): Boolean {
        if (_lockedItemId != null || itemId in consumed) return false
        _lockedItemId = itemId
        return true
    }

    /** Release the lock — only the owner can release. */
    fun unlock(itemId: String) {
        // An unlock from a card that does not hold the lock leaves the owner's lock intact.
        if (_lockedItemId == itemId) _lockedItemId = null
    }

    /**
     * The owner's verdict landed: mark the card permanently consumed and free the lock
     * for the next card. Returns false (no-op) when [itemId] isn't the owner or is already
     * consumed — a card completes at most one verdict.
     */
    fun complete(itemId: String): Boolean {
        if (_lockedItemId != itemId || itemId in consumed) return false
        consumed.add(itemId)
        _lockedItemId = null
        return true
    }

    fun isConsumed(itemId: String): Boolean = itemId in consumed

    /** Forget all consumed ids and release the lock. */
    fun reset() {
        consumed.clear()
        _lockedItemId = null
    }
}
