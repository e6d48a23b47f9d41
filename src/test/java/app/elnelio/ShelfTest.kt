/*
 * Checks the shelf screen end to end and its pure filtering helpers. The UI test records verdicts
 * for three fixed titles, two WANT and one WATCHED, then walks tab counts, the series chip,
 * search, the star rating sheet, the roulette, sharing, per-row moves and removal, and the reset.
 * After each step it checks both the visible text and s.verdicts. The second test feeds
 * shelfFilter and filterShelfSnapshot a fixed list of title and verdict pairs with rising at
 * stamps, pinning down filtering by kind, chip and query and every sort mode.
 */
package app.elnelio

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShelfTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val stopApps = StopApps()

    /**
     * The three titles differ in type, year, rating and title, so each sort mode and the series
     * chip give a distinct order.
     */
    private val alpha = TitleItem(id = "s1", type = MediaType.MOVIE, title = "Альфа", overview = "", year = 2001, rating = 6.0)
    private val beta = TitleItem(id = "s2", type = MediaType.SERIES, title = "Бета", overview = "", year = 2010, rating = 8.0)
    private val gamma = TitleItem(id = "s3", type = MediaType.MOVIE, title = "Гамма", overview = "", year = 2020, rating = 7.0)

    /**
     * Counts nodes showing exactly this text; 0 means the row is filtered out.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun listsChipsSearchStarsMovesShareRouletteAndReset() {
        val app = startApp()
        val s = app.appState
        waitFor { s.loaded }
        s.setTmdbKey("stub-tmdb-key")
        s.recordVerdict(alpha, VerdictKind.WANT)
        s.recordVerdict(beta, VerdictKind.WANT)
        s.recordVerdict(gamma, VerdictKind.WATCHED)
        s.screen = Screen.SHELF
        // Tab labels carry their counts: two WANT verdicts and one WATCHED.
        compose.onNodeWithText("Хочу · 2").assertExists()
        compose.onNodeWithText("Смотрел(а) · 1").assertExists()
        // Only beta is a SERIES, so the series chip hides alpha and keeps beta; Все then returns
        // to all types.
        compose.onNodeWithText("Сериалы").performClick()
        assertEquals(0, count("Альфа"))
        assertEquals(1, count("Бета"))
        compose.onNodeWithText("Все").performClick()
        // The substring льф matches only Альфа, so Бета disappears until the search is cleared.
        compose.onNode(hasSetTextAction()).performTextInput("льф")
        assertEquals(0, count("Бета"))
        compose.onNodeWithContentDescription("Очистить поиск").performClick()
        assertEquals(1, count("Бета"))

        compose.onNodeWithText("Альфа").performClick()
        waitFor { true }
        // Stars are found by their content description, here the fourth; after Готово closes the
        // sheet, alpha's verdict must hold rating 4.
        compose.onNodeWithContentDescription("4").performClick()
        compose.onNodeWithText("Готово").performClick()
        assertEquals(4, s.verdicts[alpha.id]?.myRating)

        compose.onNodeWithText("🎲 Рулетка").performClick()
        // The roulette draws from the two WANT titles, so exactly one of the two winner labels
        // must appear.
        compose.waitUntil(5_000) { count("Выпало: Альфа") + count("Выпало: Бета") == 1 }
        compose.onNodeWithText("Закрыть").performClick()

        compose.onNodeWithContentDescription("Поделиться списком").performClick()
        // The chooser wraps the send intent; its text must list both WANT titles and leave out the
        // watched one.
        val chooser = startedWith(app, Intent.ACTION_CHOOSER)
        @Suppress("DEPRECATION")
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue("Альфа" in text && "Бета" in text && "Гамма" !in text)

        // Which row comes first depends on the shelf's sort, so the moved id is looked up from
        // verdicts instead of being assumed.
        compose.onAllNodesWithContentDescription("Опции")[0].performClick()
        compose.onNodeWithText("Перенести → Смотрел(а)").performClick()
        compose.onNodeWithText("Хочу · 1").assertExists()
        val moved = listOf("s1", "s2").single { s.verdicts[it]?.kind == VerdictKind.WATCHED }
        compose.onAllNodesWithContentDescription("Опции")[0].performClick()
        compose.onNodeWithText("Удалить из списка").performClick()
        compose.onNodeWithText("Хочу · 0").assertExists()
        // Removing the other row keeps its verdict but turns it into SKIP rather than deleting it.
        assertEquals(VerdictKind.SKIP, s.verdicts[if (moved == "s1") "s2" else "s1"]?.kind)

        // Reset asks for confirmation; afterwards every verdict is gone but the TMDB key in prefs
        // survives.
        compose.onNodeWithContentDescription("Сбросить полку").performClick()
        compose.onNodeWithText("Сбросить").performClick()
        compose.onNodeWithText("Смотрел(а) · 0").assertExists()
        assertTrue(s.verdicts.isEmpty())
        assertEquals("stub-tmdb-key", s.prefs.tmdbKey)
    }

    @Test
    fun shelfFilterKeepsTheTabChipAndQueryAndSortsByTheChosenKey() {
        // The at stamps rise from 1 to 4, which fixes the NEW and OLD orders; Дельта is the only
        // WATCHED entry and must never show under WANT.
        val entries = listOf(
            alpha to Verdict(alpha.id, VerdictKind.WANT, myRating = 2, at = 1),
            beta to Verdict(beta.id, VerdictKind.WANT, myRating = 5, at = 2),
            gamma.copy(genres = listOf("Drama")) to Verdict(gamma.id, VerdictKind.WANT, myRating = 5, at = 3),
            alpha.copy(id = "s4", title = "Дельта") to Verdict("s4", VerdictKind.WATCHED, at = 4),
        )
        fun ids(chip: ShelfChip = ShelfChip.ALL, q: String = "", sort: ShelfSortMode = ShelfSortMode.NEW) =
            shelfFilter(entries, VerdictKind.WANT, chip, q, sort).map { it.first.id }
        // NEW orders by at descending (3, 2, 1 gives s3, s2, s1); RATING orders by rating (beta 8,
        // gamma 7, alpha 6 gives s2, s3, s1).
        assertEquals(listOf("s3", "s2", "s1"), ids())
        assertEquals(listOf("s1", "s2", "s3"), ids(sort = ShelfSortMode.OLD))
        assertEquals(listOf("s2", "s3", "s1"), ids(sort = ShelfSortMode.RATING))
        // Equal personal ratings: the newer verdict first.
        assertEquals(listOf("s3", "s2", "s1"), ids(sort = ShelfSortMode.MYRATING))
        // AZ orders the titles alphabetically: Альфа, Бета, Гамма.
        assertEquals(listOf("s1", "s2", "s3"), ids(sort = ShelfSortMode.AZ))
        assertEquals(listOf("s2"), ids(chip = ShelfChip.SERIES))
        // The query matches titles and the Russian genre names.
        assertEquals(listOf("s3"), ids(q = " драма "))
        // filterShelfSnapshot is called under runBlocking; it returns the shown rows for the
        // requested kind plus the WANT items newest first, here s3, s2, s1.
        val (shown, want) = kotlinx.coroutines.runBlocking {
            filterShelfSnapshot(entries, VerdictKind.WATCHED, ShelfChip.ALL, "", ShelfSortMode.AZ)
        }
        assertEquals(listOf("s4"), shown.map { it.first.id })
        assertEquals(listOf("s3", "s2", "s1"), want.map { it.id })
        // With no candidates the roulette gives null, whatever the seed.
        assertEquals(null, rouletteWinner(emptyList(), kotlin.random.Random(1)))
    }
}
