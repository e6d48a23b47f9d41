package app.elnelio

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuizSmokeTmpTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun scrollTo(m: SemanticsMatcher) { compose.onNode(hasScrollToNodeAction()).performScrollToNode(m) }

    @Test
    fun quizFlow() {
        val app = startApp()
        val st = app.appState
        waitFor { st.loaded }
        compose.runOnIdle { st.screen = Screen.QUIZ }
        compose.waitForIdle()
        println("TREE " + compose.onAllNodes(isRoot()).fetchSemanticsNodes().size); compose.onAllNodes(isRoot()).onFirst().printToString(maxDepth = 30).let { println(it) }
        compose.onNodeWithText("Фильмы").performClick()
        compose.onNodeWithText("Лёгкое").performClick()
        compose.onNodeWithText("Вдвоём").performClick()
        scrollTo(hasText("🧭 Приключения"))
        compose.onNodeWithText("🧭 Приключения").performClick()
        compose.onNodeWithText("🚀 Фантастика").performClick()
        scrollTo(hasText("Ещё жанры…"))
        compose.onNodeWithText("Ещё жанры…").performClick()
        scrollTo(hasText("★ 7+")); compose.onNodeWithText("★ 7+").performClick()
        scrollTo(hasText("до 90 мин")); compose.onNodeWithText("до 90 мин").performClick()
        scrollTo(hasText("2010-е")); compose.onNodeWithText("2010-е").performClick()
        scrollTo(hasText("Корея")); compose.onNodeWithText("Корея").performClick()
        scrollTo(isToggleable()); compose.onNode(isToggleable()).performClick()
        compose.waitForIdle()
        val p = st.prefs
        println("PREFS " + p)
        assertEquals("MOVIE", p.typeFilter); assertEquals("LIGHT", p.mood); assertEquals("TOGETHER", p.context)
        assertTrue(p.genres.contains("Adventure") && p.genres.contains("Sci-Fi"))
        assertEquals(7f, p.ratingMin); assertEquals(90, p.runtimeMax); assertEquals(2010, p.yearFrom); assertEquals(setOf("ko"), p.langs); assertTrue(p.hideWatched)
        scrollTo(hasSetTextAction() and hasText("Например", substring = true))
        compose.onNode(hasSetTextAction() and hasText("Например", substring = true)).performTextInput("корейский триллер до двух часов")
        compose.waitForIdle()
        scrollTo(hasText("Понял так:", substring = true))
        compose.onNodeWithText("Понял так:", substring = true).assertExists().also { println("HINT " + it.fetchSemanticsNode().config) }
        compose.onNodeWithText("Подобрать по описанию").assertIsEnabled()
        compose.onNode(hasSetTextAction() and hasText("корейский", substring = true)).performTextClearance()
        compose.onNodeWithText("Подобрать по описанию").assertIsNotEnabled()
        scrollTo(hasText("🌙 Вечер вдвоём +")); compose.onNodeWithText("🌙 Вечер вдвоём +").performClick()
        compose.waitForIdle()
        assertEquals(1, st.prefs.presets.size)
        scrollTo(hasText("🌙 Вечер вдвоём")); compose.onNodeWithText("🌙 Вечер вдвоём").performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.waitForIdle()
        assertEquals(0, st.prefs.presets.size)
        scrollTo(hasText("TMDB", substring = true))
        compose.onAllNodesWithText("TMDB", substring = true).fetchSemanticsNodes().forEach { println("TMDBNODE " + it.config) }
        compose.onNode(hasSetTextAction() and hasText("Ключ TMDB")).performTextInput("abc")
        compose.onAllNodesWithText("Проверить")[0].performClick()
        waitFor { compose.onAllNodesWithText("TMDB", substring = true).fetchSemanticsNodes().any { n -> n.config.toString().let { "ключ не подошёл" in it || "нет сети" in it || "активен" in it } } }
        compose.onAllNodesWithText("TMDB", substring = true).fetchSemanticsNodes().forEach { println("TMDBNODE2 " + it.config) }
        compose.onNodeWithText("Подобрать по фильтрам").performClick()
        compose.waitForIdle()
        assertEquals(Screen.DECK, st.screen)
    }
}
