package app.elnelio

import kotlin.random.Random

/**
 * In-memory Swipe-Match session. Holds the shared deck + both verdict tallies,
 * and reconciles events coming from the partner device.
 *
 * Lifecycle: create → [connect] → [publishDeck] (host) → [swipe] / [rollDice]
 * both ways → [leave]. Drive the UI off [dice], [lastMatch].
 */
class MatchSession(
  val codeDigits: String,
  val isHost: Boolean,
  val deviceId: String,
  private val transport: MatchTransport,
  private val onChange: () -> Unit,
) {
  val topic = matchTopic(codeDigits)

  var status: MatchConnStatus = MatchConnStatus.IDLE
    private set
  var partnerIn = false
    private set
  var partnerLeft = false
    private set
  var deck: List<MatchDeckCard> = emptyList()
    private set
  val myVerdicts = LinkedHashMap<String, VerdictKind>()
  val partnerVerdicts = LinkedHashMap<String, VerdictKind>()
  val matchedIds = LinkedHashSet<String>()
  var lastMatch: MatchDeckCard? = null
    private set
  var dice: MatchDice? = null
    private set
  var diceWinner: MatchDeckCard? = null
    private set

  private val lock = Any()

  /** Exposes a locally built deck so swipes/dice can index into it. */
  fun setLocalDeck(cards: List<MatchDeckCard>) {
    synchronized(lock) { deck = cards }
    onChange()
  }

  fun connect() {
    status = MatchConnStatus.CONNECTING
    onChange()
    transport.connect(
      topic,
      onMessage = { onRaw(it) },
      onLink = { online -> onLink(online) },
    )
  }

  fun disconnect() {
    transport.disconnect()
    status = MatchConnStatus.IDLE
    onChange()
  }

  /** Host: publish the deck as a retained event. */
  fun publishDeck(cards: List<MatchDeckCard>) {
    synchronized(lock) { deck = cards }
    publish(MatchEvent(MatchEventType.DECK, deviceId, codeDigits, deck = cards), retained = true)
    onChange()
  }

  fun announce() {
    publish(MatchEvent(MatchEventType.JOIN, deviceId, codeDigits), retained = false)
  }

  /** Record my swipe and publish it. Flags a match if the partner already agreed. */
  fun swipe(id: String, kind: VerdictKind) {
    val newMatches = synchronized(lock) {
      myVerdicts[id] = kind
      matchNewMatches(matchedIds, myVerdicts, partnerVerdicts).also { fresh ->
        fresh.forEach { mid ->
          matchedIds += mid
          // With several fresh matches, lastMatch ends on the last one; it is null if the id isn't
          // in the deck.
          lastMatch = deck.firstOrNull { it.id == mid }
        }
      }
    }
    publish(MatchEvent(MatchEventType.SWIPE, deviceId, codeDigits, titleId = id, verdict = kind), retained = false)
    newMatches.forEach {
      publish(MatchEvent(MatchEventType.MATCH, deviceId, codeDigits, titleId = it), retained = false)
    }
    onChange()
  }

  /** Pick a winning card at random + show the dice for both. */
  fun rollDice(random: Random) {
    // The deck is read under two separate locks; getOrNull below covers it shrinking in between,
    // leaving diceWinner null.
    val n = synchronized(lock) { deck.size }
    if (n == 0) return
    val idx = random.nextInt(n)
    // Upper bound is exclusive, so the face is 1..6.
    val face = random.nextInt(1, 7)
    synchronized(lock) {
      dice = MatchDice(face, idx)
      diceWinner = deck.getOrNull(idx)
    }
    publish(
      MatchEvent(MatchEventType.DICE, deviceId, codeDigits, diceFace = face, diceIndex = idx),
      retained = false,
    )
    onChange()
  }

  fun leave() {
    publish(MatchEvent(MatchEventType.LEAVE, deviceId, codeDigits), retained = false)
    transport.disconnect()
    status = MatchConnStatus.IDLE
    onChange()
  }

  fun dismissMatch() { lastMatch = null; onChange() }
  fun dismissDice() { dice = null; diceWinner = null; onChange() }

  private fun publish(e: MatchEvent, retained: Boolean) {
    try {
      // Stamps `at` with the send time, replacing any `at` already set on the event.
      transport.publish(topic, matchEventToJson(e.copy(at = System.currentTimeMillis())), retained)
    } catch (_: Exception) {
      // Best-effort: a flaky publish shouldn't blow up the UI.
    }
  }

  private fun onLink(online: Boolean) {
    status = if (online) MatchConnStatus.ONLINE else MatchConnStatus.OFFLINE
    if (online) {
      // (Re)joined — announce; the host also republishes the deck.
      announce()
      // Only the deck is retained; verdicts are replayed when a JOIN arrives.
      if (isHost && deck.isNotEmpty()) {
        publish(MatchEvent(MatchEventType.DECK, deviceId, codeDigits, deck = deck), retained = true)
      }
    }
    onChange()
  }

  private fun onRaw(raw: String) {
    val m = matchEventFromJson(raw) ?: return
    // Drops events this device published, so an echo of my own swipe never lands in
    // partnerVerdicts or raises a match twice.
    if (m.device == deviceId) return
    // Events for another session code are ignored even if they arrive on this topic.
    if (m.code != codeDigits) return
    synchronized(lock) {
      when (m.type) {
        MatchEventType.JOIN -> {
          partnerIn = true
          partnerLeft = false
          // Host replays state so a joiner that wasn't subscribed at publish
          // time still gets the deck + my verdicts immediately.
          if (matchHostReplaysOnJoin(isHost, m, deviceId)) {
            if (deck.isNotEmpty()) {
              publish(MatchEvent(MatchEventType.DECK, deviceId, codeDigits, deck = deck), retained = true)
            }
            myVerdicts.forEach { (id, kind) ->
              publish(
                MatchEvent(MatchEventType.SWIPE, deviceId, codeDigits, titleId = id, verdict = kind),
                retained = false,
              )
            }
          }
        }
        MatchEventType.DECK -> {
          partnerIn = true
          val cards = m.deck
          // An empty DECK payload is ignored, so it never wipes a deck already held.
          if (cards.isNotEmpty()) deck = cards
        }
        MatchEventType.SWIPE -> {
          partnerIn = true
          val tid = m.titleId
          val v = m.verdict
          if (tid.isNotEmpty() && v != null) {
            partnerVerdicts[tid] = v
            // Re-assess in case this swipe completes a match with my earlier yes.
            val fresh = matchNewMatches(matchedIds, myVerdicts, partnerVerdicts)
            fresh.forEach { mid ->
              matchedIds += mid
              lastMatch = deck.firstOrNull { it.id == mid }
              publish(MatchEvent(MatchEventType.MATCH, deviceId, codeDigits, titleId = mid), retained = false)
            }
          }
        }
        MatchEventType.MATCH -> {
          partnerIn = true
          val tid = m.titleId
          // add() is false for an id already matched; both sides publish MATCH for the same pair,
          // so the second copy won't re-raise lastMatch.
          if (tid.isNotEmpty() && matchedIds.add(tid)) {
            lastMatch = deck.firstOrNull { it.id == tid }
          }
        }
        MatchEventType.DICE -> {
          partnerIn = true
          val face = m.diceFace
          val idx = m.diceIndex
          // Out-of-range values are dropped, e.g. an index from a partner whose deck is longer
          // than ours.
          if (face in 1..6 && idx in deck.indices) {
            dice = MatchDice(face, idx)
            diceWinner = deck[idx]
          }
        }
        MatchEventType.LEAVE -> {
          partnerIn = false
          partnerLeft = true
        }
      }
    }
    onChange()
  }
}
