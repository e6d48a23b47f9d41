package app.elnelio

/** Счётчик подряд идущих свайпов на пропуск. На 5-м срабатывает ровно раз;
 *  любой другой вердикт сбрасывает счётчик. */
class SkipStreak {
    var count: Int = 0
        private set
    private var fired: Boolean = false

    /** true — 5-й skip подряд (один раз до сброса). */
    fun onVerdict(kind: VerdictKind): Boolean {
        if (kind != VerdictKind.SKIP) {
            count = 0
            fired = false
            return false
        }
        count++
        if (count >= 5 && !fired) {
            fired = true
            return true
        }
        return false
    }
}
