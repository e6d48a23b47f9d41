/*
 * Lists five expansion steps as plain enum constants.
 */
package app.elnelio

/**
 * Reordering constants changes their ordinals and compareTo results.
 */
enum class ExpansionStep { CROSSOVER, RECOMMENDATIONS, DECADE_HOPPER, SKIP_AMNESTY, IMDB_PACK }
