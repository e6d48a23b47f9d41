/*
 * Pairs a die face with an index; data-class equality compares both values.
 */
package app.elnelio

data class MatchDice(val face: Int, val index: Int)
