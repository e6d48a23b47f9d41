/*
 * Holds lists of years, popularity, genres and runtimes, each empty by default.
 */
package app.elnelio

data class TasteFacts(
    val years: List<Int> = emptyList(),
    val popularity: List<Double> = emptyList(),
    val genres: List<String> = emptyList(),
    val runtimes: List<Int> = emptyList()
)
