/*
 * Enumerates the six kinds a MatchEvent's type field can hold.
 */
package app.elnelio

enum class MatchEventType { JOIN, DECK, SWIPE, DICE, MATCH, LEAVE, }
