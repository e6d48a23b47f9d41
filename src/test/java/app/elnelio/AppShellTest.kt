package app.elnelio

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val stopApps = StopApps()

    private val film = TitleItem(id = "tt-shell", type = MediaType.MOVIE, title = "Проверка", overview = "", year = 2020, genres = listOf("Drama"))

    @Test
    fun startShowsWelcomeForTheHourAndTabsOpenTheirScreens() {
        val app = startApp()
        compose.onNodeWithText(greetingForHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))).assertIsDisplayed()
        compose.onNodeWithText("Подобрать фильм").performClick()
        assertEquals(Screen.QUIZ, app.appState.screen)
        for ((label, screen) in listOf("Колода" to Screen.DECK, "Полка" to Screen.SHELF, "Статистика" to Screen.STATS, "Фильтры" to Screen.QUIZ)) {
            compose.onNodeWithText(label).performClick()
            assertEquals(screen, app.appState.screen)
        }
        compose.onNodeWithText("Вместе").performClick()
        assertEquals(Screen.MATCH, app.appState.screen)
    }

    @Test
    fun verdictsFiltersAndTagsSurviveARestart() {
        val first = startApp().appState
        waitFor { first.loaded }
        first.recordVerdict(film, VerdictKind.WANT)
        first.taste.toggleTag(film, WEEKEND_TAG)
        first.updatePrefs(first.prefs.copy(typeFilter = "MOVIE", genres = setOf("Drama")))
        waitFor { first.store.loadShelfItems()[film.id]?.tags == listOf(WEEKEND_TAG) && first.store.loadPrefs().typeFilter == "MOVIE" }

        val second = startApp().appState
        waitFor { second.loaded }
        assertEquals(VerdictKind.WANT, second.verdicts[film.id]?.kind)
        assertEquals(listOf(WEEKEND_TAG), second.shelfItems[film.id]?.tags)
        assertTrue(second.verdicts[film.id]!!.pinned)
        assertEquals(setOf("Drama"), second.prefs.genres)
        assertEquals(1, second.taste.vector.tagScores[WEEKEND_TAG])
    }

    @Test
    fun crashOfTheLastRunShowsItsCardUntilAcknowledged() {
        val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
        val crash = File(context.filesDir, "crash.txt").apply { writeText("java.lang.IllegalStateException: boom") }
        startApp()
        compose.onNodeWithText("В прошлый раз приложение закрылось с ошибкой").assertIsDisplayed()
        compose.onNodeWithText("Понятно").performClick()
        assertFalse(crash.exists())
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("В прошлый раз", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun changingAVerdictMovesTheTasteAndWatchedGoesToTheLog() {
        val state = startApp().appState
        waitFor { state.loaded }
        state.recordVerdict(film, VerdictKind.SKIP)
        state.transfer(film.id, VerdictKind.WATCHED)
        assertEquals(VerdictKind.WATCHED, state.verdicts[film.id]?.kind)
        // The skip's taste is taken back: the vector is as if the title had only been watched.
        val watchedOnly = TasteVector().also { applyTasteVerdict(it, film, VerdictKind.WATCHED) }
        assertEquals(watchedOnly.genreScores.filterValues { it != 0 }, state.taste.vector.genreScores.filterValues { it != 0 })
        assertEquals(listOf("SKIP", "WATCHED"), state.watchLog.map { it.kind })
        // A second watch of a watched title is a rewatch in the log, not a new verdict.
        state.taste.recordWatch(film)
        assertEquals(1, countRewatches(state.watchLog))
        state.resetShelfData()
        assertTrue(state.verdicts.isEmpty() && state.watchLog.isEmpty() && state.shelfItems.isEmpty())
    }
}
