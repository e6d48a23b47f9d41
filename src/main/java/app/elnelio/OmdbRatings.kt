/*
 * Holds three optional ratings, each null when absent; any is true if at least one is set.
 */
package app.elnelio

data class OmdbRatings(
  val imdb: Double? = null,
  val rt: Int? = null,
  val mc: Int? = null,
) {
  val any: Boolean get() = imdb != null || rt != null || mc != null
}
