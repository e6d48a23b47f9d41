package app.elnelio

/** Стадии прогрессивной загрузки постера. */
enum class PosterStage { SHIMMER, COLOR, THUMB, FULL }
