/*
 * Bundles a host, port and TLS flag into one immutable, comparable connection-endpoint value.
 */
package app.elnelio

data class MatchBroker(
    val host: String,
    val port: Int,
    val tls: Boolean,
)
