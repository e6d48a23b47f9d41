/*
 * Lists the three outcomes an installer session can report.
 */
package app.elnelio

internal enum class InstallerSessionOutcome { PENDING_USER_ACTION, SUCCESS, FAILURE }
