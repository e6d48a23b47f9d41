/*
 * Two fixed constants separate movie titles from series titles.
 */
package app.elnelio

enum class MediaType {
  MOVIE,
  SERIES,
}
