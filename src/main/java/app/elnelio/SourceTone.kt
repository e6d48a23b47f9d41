/*
 * Three-valued status enum with no fields or behavior of its own.
 */
package app.elnelio

enum class SourceTone { OK, WARN, OFF }
