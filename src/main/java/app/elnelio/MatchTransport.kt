package app.elnelio

/**
 * Pluggable transport for Swipe-Match events.
 */
interface MatchTransport {
  /** Subscribes to [topic]. [onMessage] gets each topic payload; [onLink] reports reachability. */
  fun connect(
    topic: String,
    onMessage: (String) -> Unit,
    onLink: (Boolean) -> Unit,
  )

  /**
   * MatchSession sets its own status to IDLE after calling this.
   */
  fun disconnect()

  /** Publish a payload to [topic]. [retained] = retained message so late joiners catch up. */
  fun publish(topic: String, payload: String, retained: Boolean)
}
