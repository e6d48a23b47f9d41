package app.elnelio

/** Набор id, которые уже были заявлены; каждый id заявляется один раз до rearm(). */
class ProviderClaimCache {
    private val tried = mutableSetOf<String>()

    /** Только первый вызов на id возвращает true; повторный — false. */
    @Synchronized fun claim(id: String): Boolean = tried.add(id)

    /** Сбрасывает все заявленные id. */
    @Synchronized fun rearm() = tried.clear()
}
