/*
 * Names four connection states: idle, connecting, online and offline.
 */
package app.elnelio

enum class MatchConnStatus { IDLE, CONNECTING, ONLINE, OFFLINE }
