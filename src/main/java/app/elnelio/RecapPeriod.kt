package app.elnelio

/** The recap periods. */
enum class RecapPeriod { WEEK, MONTH, YEAR, ALL }
