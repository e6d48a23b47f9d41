/*
 * Drives the quiz screen through Compose UI tests on Robolectric. Each UI test loads app state,
 * switches the screen to QUIZ, then taps chips or types into fields and reads back the resulting
 * Prefs, deck or screen. Taps first scroll the first scrollable container until the target is
 * shown, then fire its click as a semantics action, so targets below the fold are still reached.
 * The tests cover three things: filters persisting across a second app start, presets together
 * with the description parser and TMDB key check, and a title named in a description leading the
 * deck. The criteriaRail and prefsWithoutChip pair is also checked directly, without any UI.
 */
package app.elnelio

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuizTest {
    /**
     * An empty compose rule sets no content of its own, so the finders below work on whatever
     * activity startApp launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val stopApps = StopApps()

    /**
     * Waits for loaded before switching to QUIZ, then lets Compose go idle so the quiz nodes exist
     * before any finder runs.
     */
    private fun quiz(): AppState {
        val s = startApp().appState
        waitFor { s.loaded }
        s.screen = Screen.QUIZ
        compose.waitForIdle()
        return s
    }

    /**
     * Only the first node offering scroll-to-node is used; the matcher must be reachable inside
     * that container.
     */
    private fun scrollTo(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher)

    private fun tap(text: String) {
        scrollTo(hasText(text))
        // OnClick is invoked as a semantics action instead of a pointer event, so the click does
        // not depend on hit testing; with duplicate labels the first match wins.
        compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun chosenFiltersAreSavedAndStillChosenAfterARestart() {
        val s = quiz()
        // The assertions below expect these taps to give type MOVIE, a rating floor of 7, a
        // 90-minute cap, yearFrom 2010 and a non-empty genre set.
        listOf("Фильмы", "Напряжённое", "🚀 Фантастика", "★ 7+", "до 90 мин", "2010-е", "Корея").forEach(::tap)
        // The switch is matched as the toggleable node beside its label, since the label text
        // itself is not the toggle.
        val hide = isToggleable() and hasAnySibling(hasText("Не показывать просмотренное"))
        scrollTo(hide)
        compose.onNode(hide).performSemanticsAction(SemanticsActions.OnClick)
        val chosen = s.prefs
        assertEquals("MOVIE", chosen.typeFilter)
        assertEquals(7f, chosen.ratingMin)
        assertEquals(90, chosen.runtimeMax)
        assertTrue(chosen.hideWatched && chosen.genres.isNotEmpty() && chosen.yearFrom == 2010)
        // Waiting until loadPrefs equals the in-memory Prefs makes sure the save reached the store
        // before the second start reads it back.
        waitFor { s.store.loadPrefs() == chosen }

        val again = startApp().appState
        waitFor { again.loaded }
        assertEquals(chosen, again.prefs)
    }

    @Test
    fun descriptionPresetsAndKeys() {
        val s = quiz()
        val field = hasSetTextAction() and hasText("Например", substring = true)
        scrollTo(field)
        compose.onNode(field).performTextInput("корейский триллер до двух часов")
        compose.onNodeWithText("Понял так:", substring = true).assertExists()
        // After typing, the field shows the typed text rather than the placeholder, so it is found
        // by that text; clearing it must disable the describe button.
        compose.onNode(hasSetTextAction() and hasText("корейский", substring = true)).performTextClearance()
        compose.onNodeWithText("Подобрать по описанию").assertIsNotEnabled()

        // The chip with the trailing plus saves the current context as a preset; tapping the
        // preset's own chip later brings TOGETHER back after Один changed it.
        tap("🌙 Вечер вдвоём +")
        assertEquals(listOf("Вечер вдвоём"), s.prefs.presets.map { it.name })
        assertEquals("TOGETHER", s.prefs.context)
        tap("Один")
        assertNotEquals("TOGETHER", s.prefs.context)
        tap("🌙 Вечер вдвоём")
        assertEquals("TOGETHER", s.prefs.context)
        tap("Удалить")
        assertTrue(s.prefs.presets.isEmpty())

        val tmdb = hasSetTextAction() and hasText("Ключ TMDB")
        scrollTo(tmdb)
        // A wrong key must produce the rejection message within 20 s; the field is then found by
        // its current text so it can be cleared before the second key.
        compose.onNode(tmdb).performTextInput("wrong-key")
        tap("Проверить")
        compose.waitUntil(20_000) { compose.onAllNodesWithText("TMDB: ключ не подошёл").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText("wrong-key")).performTextClearance()
        compose.onNode(tmdb).performTextInput("stub-tmdb-key")
        tap("Проверить")
        compose.waitUntil(20_000) { compose.onAllNodesWithText("TMDB активен").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("stub-tmdb-key", s.prefs.tmdbKey)
    }

    @Test
    fun theYearsChipOfTheYearButtonsTakesTheYearsAway() {
        val chosen = Prefs(yearFrom = 2010, yearTo = 2019)
        // single fails unless the rail for a 2010–2019 range holds exactly one chip keyed years;
        // removing that chip sets both bounds to 0.
        val chip = criteriaRail(chosen, ParsedRequest()).single { it.key == "years" }
        assertEquals(0 to 0, prefsWithoutChip(chosen, chip).let { it.yearFrom to it.yearTo })
    }

    @Test
    fun aDescriptionThatNamesATitlePutsItOnTopOfTheDeck() {
        val s = quiz()
        s.setTmdbKey("stub-tmdb-key")
        val field = hasSetTextAction() and hasText("Например", substring = true)
        scrollTo(field)
        compose.onNode(field).performTextInput("Пепел Вельморы")
        tap("Подобрать по описанию")
        // The deck is filled asynchronously, so the test waits until the named title is first and
        // then expects the screen to have moved to DECK.
        waitFor(60) { s.deck.firstOrNull()?.title == "Пепел Вельморы" }
        assertEquals(Screen.DECK, s.screen)
    }
}
