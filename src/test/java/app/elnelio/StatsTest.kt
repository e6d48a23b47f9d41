/*
 * Tests the stats screen, the Cinemeta catalog parser and sharing of the recap card. watchedApp
 * opens stats while it is still empty. It then records two watched Drama films, one skipped comedy
 * and one wanted drama, and rates the first watched film 4, so every count and percentage asserted
 * later comes from those four verdicts. The share test follows the chooser to its send intent and
 * reads the PNG that the content URI names in the cache directory.
 */
package app.elnelio

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val stopApps = StopApps()

    /**
     * All films share year, runtime and rating, so only the genre and the verdict differ between
     * them.
     */
    private fun film(id: String, genre: String) =
        TitleItem(id = id, type = MediaType.MOVIE, title = "Фильм $id", overview = "", year = 2015, runtimeMin = 100, genres = listOf(genre), rating = 7.5)

    private fun watchedApp(): MainActivity {
        val app = startApp()
        val s = app.appState
        waitFor { s.loaded }
        s.screen = Screen.STATS
        // The empty message is checked before any verdict exists, so the screen must update live
        // as verdicts arrive.
        compose.onNodeWithText("Пока нет просмотров").assertExists()
        s.recordVerdict(film("a", "Drama"), VerdictKind.WATCHED)
        s.recordVerdict(film("b", "Drama"), VerdictKind.WATCHED)
        s.recordVerdict(film("c", "Comedy"), VerdictKind.SKIP)
        s.recordVerdict(film("d", "Drama"), VerdictKind.WANT)
        s.setMyRating("a", 4)
        return app
    }

    @Test
    fun theWatchedGenreComesFirstAndThePeriodsCountTheWatches() {
        watchedApp()
        // Both watched films are dramas, so Drama leads at 100%; 67% is 2 of 3 rounded, and the
        // average uses %.1f in the default locale so the decimal separator matches.
        compose.onNodeWithText(statsHeroLine(2, tasteGenreLabel(tasteGenreKey("Drama")), false)).assertExists()
        compose.onNodeWithText("1. Драма · 100%").performScrollTo().assertExists()
        compose.onNodeWithText("Неделя").performScrollTo().performClick()
        listOf("Просмотрено: 2", "Хочу: 1", "Пропущено: 1", "Средняя оценка: ${"%.1f".format(4.0)}", "Досмотрено: 67%")
            .forEach { compose.onNodeWithText(it).performScrollTo().assertExists() }
        compose.onNodeWithText("Всё время").performScrollTo().performClick()
        compose.onNodeWithText("Просмотрено: 2").performScrollTo().assertExists()
    }

    @Test
    fun cinemetaGivesTheFirstNameOfADirectorArray() {
        // parseCinemetaCatalog is private, so it is reached by reflection and invoked on the Api
        // object.
        val parse = Api::class.java.getDeclaredMethod("parseCinemetaCatalog", JSONObject::class.java, MediaType::class.java)
            .apply { isAccessible = true }
        // The first entry lists directors as an array and the second as a plain string; both must
        // yield one name, the array giving its first element.
        val json = JSONObject("""{"metas":[{"imdb_id":"tt1","name":"A","director":["Ada Nakamura","Bo Lind"]},{"imdb_id":"tt2","name":"B","director":"Ole Berg"}]}""")
        assertEquals(listOf("Ada Nakamura", "Ole Berg"), (parse.invoke(Api, json, MediaType.MOVIE) as List<*>).map { (it as TitleItem).director })
    }

    @Test
    fun shareWritesTheRecapCardAsAPngThatTheSendIntentPointsAt() {
        val app = watchedApp()
        compose.onNodeWithText("Поделиться").performScrollTo().performClick()
        @Suppress("DEPRECATION")
        val send = startedWith(app, Intent.ACTION_CHOOSER).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("app.elnelio.fileprovider", uri.authority)
        // The file is resolved from the URI's last segment against the cache dir; bytes 1 and 2 of
        // a PNG signature are P and N, and the size floor rules out an empty image.
        val png = java.io.File(app.cacheDir, uri.lastPathSegment!!).readBytes()
        assertTrue(png.size > 1000 && png[1] == 'P'.code.toByte() && png[2] == 'N'.code.toByte())
    }
}
