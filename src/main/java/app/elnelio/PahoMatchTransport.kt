/*
 * Runs one daemon thread that tries the brokers in turn. Each attempt builds a fresh MQTT client,
 * subscribes on every successful connect, then polls every 500 ms until the link drops or a stop
 * is requested. It then pauses for matchReconnectDelayMs and moves to the next broker. The live
 * client is shared under a lock so publish can use it from other threads. connect must run before
 * publish; until a client is stored, publish drops payloads silently. disconnect sets the stop
 * flag and interrupts the worker, which tears down its own client.
 */
package app.elnelio

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * Боевой клиент: поток с циклом переподключения по пулу брокеров.
 * Паузу подбирает matchReconnectDelayMs.
 */
class PahoMatchTransport(
    private val clientId: String,
    private val brokers: List<MatchBroker> = matchBrokers()
) : MatchTransport {

    /**
     * Holds a client only while it is connected and being polled. publish and disconnect read and
     * clear it under lock.
     */
    private var client: MqttClient? = null
    private var worker: Thread? = null
    /**
     * Volatile so the worker loop sees a stop from disconnect without taking the lock.
     */
    @Volatile private var stopped = false
    private val lock = Any()
    private var topic = ""

    override fun connect(topic: String, onMessage: (String) -> Unit, onLink: (Boolean) -> Unit) {
        this.topic = topic
        stopped = false
        val thread = Thread({
            var attempt = 0
            while (!stopped) {
                // Round-robin over the pool: with three brokers, attempts 0, 1, 2, 3 use brokers
                // 0, 1, 2, 0. The modulo needs a non-empty broker list.
                val broker = brokers[attempt % brokers.size]
                attempt++
                try {
                    val mqtt = MqttClient(matchBrokerUri(broker), clientId, MemoryPersistence())
                    mqtt.setCallback(object : MqttCallbackExtended {
                        override fun connectComplete(reconnect: Boolean, serverURI: String) {
                            // чистая сессия: подписываемся при каждом подключении
                            try { mqtt.subscribe(topic, 1); onLink(true) } catch (_: Exception) { onLink(false) }
                        }
                        override fun connectionLost(cause: Throwable?) { onLink(false) }
                        override fun messageArrived(t: String?, message: MqttMessage?) {
                            message?.payload?.let { onMessage(String(it, Charsets.UTF_8)) }
                        }
                        override fun deliveryComplete(token: IMqttDeliveryToken?) {}
                    })
                    val opts = MqttConnectOptions().apply {
                        setConnectionTimeout(10)
                        setKeepAliveInterval(30)
                        isCleanSession = true
                        // переподключением управляет цикл этого потока
                        isAutomaticReconnect = false
                    }
                    // A failed connect closes the new client before rethrowing, so the outer catch
                    // reports the link as down and moves on to the next broker.
                    try { mqtt.connect(opts) } catch (e: Exception) { try { mqtt.close() } catch (_: Exception) {}; throw e }
                    // Stored only after connect succeeds, so publish never gets a client that is
                    // still connecting.
                    synchronized(lock) { client = mqtt }
                    // ждём, пока соединение живо и транспорт не остановлен
                    while (!stopped && mqtt.isConnected) {
                        try { Thread.sleep(500) } catch (_: InterruptedException) { break }
                    }
                    try { mqtt.disconnect() } catch (_: Exception) {}
                    try { mqtt.close() } catch (_: Exception) {}
                    // The identity check clears the field only if it still holds this attempt's
                    // client.
                    synchronized(lock) { if (client === mqtt) client = null }
                } catch (_: Exception) {
                    // не вышло — следующим по списку
                    onLink(false)
                }
                if (stopped) break
                // attempt was already incremented, so the first retry passes 0.
                try { Thread.sleep(matchReconnectDelayMs(attempt - 1)) }
                catch (_: InterruptedException) { break }
            }
        }, "match-mqtt")
        thread.isDaemon = true
        thread.start()
        worker = thread
    }

    override fun publish(topic: String, payload: String, retained: Boolean) {
        // Takes a snapshot under lock and publishes outside it. With no client, the payload is
        // dropped.
        val c = synchronized(lock) { client } ?: return
        try {
            if (c.isConnected) {
                // QoS 1 with optional retain. Any exception here is swallowed, including a link
                // that drops between the check and the send.
                c.publish(topic, MqttMessage(payload.toByteArray(Charsets.UTF_8)).apply {
                    qos = 1
                    isRetained = retained
                })
            }
        } catch (_: Exception) {}
    }

    override fun disconnect() {
        // The flag is set before the interrupt, so the worker stops whether it is sleeping or
        // between checks.
        stopped = true
        worker?.interrupt()
        // The worker disconnects and closes its own client: a second disconnect from this thread
        // raced with it and could block both forever.
        synchronized(lock) { client = null }
    }
}
