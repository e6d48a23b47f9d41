package app.elnelio

/**
 * Исход ответа шлюза с точки зрения обхода: [Ok], [Retryable] или [Miss].
 */
sealed class ResilienceOutcome<out T> {
    /** Успех: данные получены. */
    data class Ok<T>(val value: T) : ResilienceOutcome<T>()
    /** Требует обхода. */
    data class Retryable(val status: Int, val retryAfterMs: Long? = null) : ResilienceOutcome<Nothing>()
    /** Не-ретраебельная неудача. */
    object Miss : ResilienceOutcome<Nothing>()
}
