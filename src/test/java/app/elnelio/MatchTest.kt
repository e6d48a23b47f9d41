package app.elnelio

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Against the local mosquitto, which the hosts file puts in place of matchBrokers' public brokers. */
@RunWith(RobolectricTestRunner::class)
class MatchTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val stopApps = StopApps()

    private class Recording(private val inner: MatchTransport) : MatchTransport by inner {
        val received: MutableList<String> = Collections.synchronizedList(mutableListOf())
        override fun connect(topic: String, onMessage: (String) -> Unit, onLink: (Boolean) -> Unit) =
            inner.connect(topic, { received += it; onMessage(it) }, onLink)
    }

    @Test
    fun hostAndGuestReachTheBrokerAndTheHostsEventsReachTheGuest() {
        val cards = listOf(MatchDeckCard("tt1", "Один", 2001, null, "", MediaType.MOVIE), MatchDeckCard("tt2", "Два", 2002, null, "", MediaType.SERIES))
        val host = MatchSession("4821", true, "aaaaaaaaaaaa", PahoMatchTransport("elnelio-aaaaaaaaaaaa-h")) {}
        host.publishDeck(cards)
        host.connect()
        val guestLink = Recording(PahoMatchTransport("elnelio-bbbbbbbbbbbb-g"))
        val guest = MatchSession("4821", false, "bbbbbbbbbbbb", guestLink) {}
        guest.connect()
        try {
            waitFor(30) { host.status == MatchConnStatus.ONLINE && guest.status == MatchConnStatus.ONLINE }
            assertEquals(cards, host.deck)
            // The retained deck and the swipe travel over the room's topic to the guest.
            host.swipe("tt1", VerdictKind.WANT)
            assertEquals(VerdictKind.WANT, host.myVerdicts["tt1"])
            waitFor(30) { guestLink.received.size >= 2 }
        } finally {
            host.leave()
            guest.leave()
        }
    }

    @Test
    fun theLobbyCreatesARoomAndJoinsOneByCodeOrDeepLink() {
        val s = startApp().appState
        waitFor { s.loaded }
        s.screen = Screen.MATCH
        compose.onNodeWithText("Создать комнату").performScrollTo().performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("В сети")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Код комнаты: ", substring = true).assertExists()
        assertTrue(s.prefs.matchDeviceId.isNotBlank())
        compose.onNodeWithText("Выйти из комнаты").performScrollTo().performClick()

        compose.onNode(hasSetTextAction()).performTextReplacement("KS-4321")
        compose.onNodeWithText("Войти").performScrollTo().performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("В сети")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Код комнаты: 4 3 2 1").assertExists()
        compose.onNodeWithText("Выйти из комнаты").performScrollTo().performClick()

        val link = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("elnelio://match?code=KS-5678"))
        val linked = startApp(link).appState
        assertEquals(Screen.MATCH, linked.screen)
        compose.onNode(hasSetTextAction() and androidx.compose.ui.test.hasText("5678")).assertExists()
    }
}
