/*
 * Groups a source's name, a detail text and a SourceTone into one value-compared record.
 */
package app.elnelio

data class SourceInfo(val name: String, val detail: String, val tone: SourceTone)
