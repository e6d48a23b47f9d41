/*
 * Guards calls with a failure count: callers check allowRequest first, then report onSuccess or
 * onFailure, all synchronized on the instance. The injected nowMs clock times the open wait, and
 * any success resets the breaker to CLOSED.
 */
package app.elnelio

/**
 * Failure budget: after [FAILURES_TO_OPEN] consecutive failures the breaker opens, calls
 * fail fast for [OPEN_MS], then exactly one probe is let through (half-open). Thread-safe.
 */
class CircuitBreaker(private val nowMs: () -> Long) {
    companion object {
        const val FAILURES_TO_OPEN = 3
        const val OPEN_MS = 60_000L
    }

    enum class State { CLOSED, OPEN, HALF_OPEN }

    var state = State.CLOSED
        private set
    var consecutiveFailures = 0
        private set
    private var openedAt = 0L
    private var probeInFlight = false

    @Synchronized
    fun allowRequest(): Boolean = when (state) {
        State.CLOSED -> true
        // Example: a breaker opened at 10_000 ms allows a call at 70_000 ms, and that call becomes
        // the single probe.
        State.OPEN -> if (nowMs() - openedAt >= OPEN_MS) {
            state = State.HALF_OPEN
            probeInFlight = true
            true
        } else false
        // Further calls are refused until the probe reports success or failure, which clears
        // probeInFlight.
        State.HALF_OPEN -> if (!probeInFlight) {
            probeInFlight = true
            true
        } else false
    }

    @Synchronized
    fun onSuccess() {
        consecutiveFailures = 0
        probeInFlight = false
        state = State.CLOSED
    }

    @Synchronized
    fun onFailure() {
        probeInFlight = false
        // A failed probe reopens the breaker at once and restarts the wait, without touching
        // consecutiveFailures.
        if (state == State.HALF_OPEN) {
            state = State.OPEN
            openedAt = nowMs()
            return
        }
        if (state == State.OPEN) return
        consecutiveFailures++
        if (consecutiveFailures >= FAILURES_TO_OPEN) {
            state = State.OPEN
            openedAt = nowMs()
        }
    }
}
