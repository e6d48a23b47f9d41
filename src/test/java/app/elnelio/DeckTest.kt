package app.elnelio

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Against the stand-ins, with no key: Cinemeta, TVmaze, iTunes and the IMDb pack fill the deck. */
@RunWith(RobolectricTestRunner::class)
class DeckTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val stopApps = StopApps()

    private fun loadedDeck(): AppState {
        val s = startApp().appState
        waitFor(90) { s.deck.size >= 5 && !s.bridging && !s.refreshing }
        s.screen = Screen.DECK
        compose.waitForIdle()
        return s
    }

    @Test
    fun cardsAreSwipedIntoVerdictsAndTheDetailsButtonsRecordToo() {
        val s = loadedDeck()
        // Russian titles came through the wiki bridge.
        assertTrue(s.deck.any { it.title.hasCyrillic() })
        for ((kind, swipe) in listOf(VerdictKind.WANT to 0, VerdictKind.SKIP to 1, VerdictKind.WATCHED to 2)) {
            val top = s.deck.first()
            compose.onAllNodesWithText(top.title)[0].assertExists()
            compose.onAllNodesWithContentDescription(top.title)[0].performTouchInput {
                when (swipe) { 0 -> swipeRight(); 1 -> swipeLeft(); else -> swipeUp() }
            }
            compose.waitUntil(20_000) { s.verdicts[top.id] != null }
            assertEquals(kind, s.verdicts[top.id]?.kind)
            assertEquals(top.id, s.shelfItems[top.id]?.id)
            assertFalse(s.deck.any { it.id == top.id })
        }
        val top = s.deck.first()
        compose.onAllNodesWithContentDescription(top.title)[0].performClick()
        compose.onNodeWithText("ХОЧУ В СПИСОК").performClick()
        compose.waitUntil(20_000) { s.verdicts[top.id] != null }
        assertEquals(VerdictKind.WANT, s.verdicts[top.id]?.kind)
        assertEquals(listOf("WANT", "SKIP", "WATCHED", "WANT"), s.watchLog.map { it.kind })
    }

    @Test
    fun filtersThatMatchNothingShowTheEmptyGenreStateAndSkippedCardsComeBack() {
        val s = loadedDeck()
        val skipped = s.deck.first()
        assertTrue(s.beginDismiss(skipped.id))
        // One card owns one verdict: a second claim on the same card is refused.
        assertFalse(s.beginDismiss(skipped.id))
        assertTrue(s.completeDismiss(skipped, VerdictKind.SKIP))
        assertFalse(s.deck.any { it.id == skipped.id })
        s.updatePrefs(s.prefs.copy(genres = setOf("Biography")))
        compose.waitForIdle()
        waitFor(60) { s.deck.isEmpty() && !s.refreshing && !s.bridging }
        compose.onNodeWithText("По выбранным жанрам ничего не нашлось").assertExists()
        compose.onNodeWithText("Вернуть пропущенные (1)").assertExists()
        s.updatePrefs(s.prefs.copy(genres = emptySet()))
        compose.waitForIdle()
        waitFor(60) { s.deck.isNotEmpty() }
        assertFalse(s.deck.any { it.id == skipped.id })
        s.returnSkipped()
        waitFor { s.deck.any { it.id == skipped.id } }
    }

    @Test
    fun aWikiLanglinkIsFoundUnderTheTitleThatWasAskedFor() {
        assertEquals("Стальной горизонт (фильм)", RuBridge.langlinksRu(listOf("steel horizon"))["steel horizon"])
    }

    @Test
    fun aReleaseIsJudgedByTheLargerShareOfItsThresholdAndOnlyOldSkipsDecay() {
        assertNull(decideAction(9f, 0f, 10f, 10f))
        assertEquals(VerdictKind.WANT, decideAction(10f, 0f, 10f, 10f))
        assertEquals(VerdictKind.SKIP, decideAction(-12f, 0f, 10f, 10f))
        assertEquals(VerdictKind.WATCHED, decideAction(12f, -9f, 10f, 6f))
        // A tie goes to the horizontal verdict; a downward drag never marks WATCHED.
        assertEquals(VerdictKind.WANT, decideAction(10f, -10f, 10f, 10f))
        assertNull(decideAction(0f, 50f, 10f, 10f))
        assertNull(decideAction(50f, 0f, 0f, 10f))
        assertEquals(VerdictKind.SKIP, stampKindForOffsets(-20f, -20f))
        assertEquals(VerdictKind.WATCHED, stampKindForOffsets(-20f, -21f))
        assertNull(stampKindForOffsets(5f, -5f))
        val now = 100L * 24 * 60 * 60 * 1000
        val day = 24 * 60 * 60 * 1000L
        assertTrue(verdictBlocks(Verdict("a", VerdictKind.SKIP, at = now - 29 * day), now))
        assertFalse(verdictBlocks(Verdict("a", VerdictKind.SKIP, at = now - 30 * day), now))
        assertTrue(verdictBlocks(Verdict("a", VerdictKind.WANT, at = 0), now))
        assertFalse(verdictBlocks(null, now))
    }
}
