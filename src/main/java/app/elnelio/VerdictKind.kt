/*
 * Lists the three verdicts a title can get: want, watched or skip.
 */
package app.elnelio

enum class VerdictKind { WANT, WATCHED, SKIP }
