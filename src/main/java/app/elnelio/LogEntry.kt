/*
 * Holds one log record: a millisecond timestamp, a tag and the message text.
 */
package app.elnelio

data class LogEntry(val atMs: Long, val tag: String, val message: String)
