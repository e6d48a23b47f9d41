/*
 * Enumerates the six screens the app can switch between, from WELCOME to MATCH.
 */
package app.elnelio

enum class Screen { WELCOME, QUIZ, DECK, SHELF, STATS, MATCH }
