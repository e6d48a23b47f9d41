/*
 * Composes the deck screen and keeps the UI state shared by the top card, the glow and the
 * dialogs. DeckScreenBoxContent draws the cards, and the details and trailer dialogs open when
 * detailsFor or trailerFor is set. loadDeckFor prefetches posters and metadata for the leading
 * cards and writes the results back into AppState. openVideoUrl and trailerSearchUrl open external
 * links.
 */
package app.elnelio

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.imageLoader
import coil.request.ImageRequest
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Минимальная высота и форма кнопок действий в диалогах колоды. */
val DIALOG_ACTION_MIN_HEIGHT = 52.dp
val DIALOG_ACTION_SHAPE = RoundedCornerShape(Radii.panel)

/** Колода: верхняя карточка со свечением и следующая под ней или пустое состояние; диалоги подробностей и трейлеров. */
@Composable
fun DeckScreen(state: AppState) {
    val ctx = LocalContext.current
    // Treated as not low-RAM if the service is unavailable.
    val lowRam = remember(ctx) { (ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice == true }
    val glowRgb = remember { mutableStateOf<Int?>(null) }
    val dragP = remember { mutableStateOf(0f) }
    val dragSigned = remember { mutableStateOf(0f) }
    // A dialog verdict waits here as an id/verdict pair for the card to pick it up.
    val pendingDismiss = remember { mutableStateOf<Pair<String, VerdictKind>?>(null) }
    val flyOutInProgress = remember { mutableStateOf(false) }
    val burstKey = remember { mutableStateOf(0) }
    val detailsFor = remember { mutableStateOf<TitleItem?>(null) }
    val trailerFor = remember { mutableStateOf<TitleItem?>(null) }
    val item = state.deck.firstOrNull()
    // Recomputed whenever the top card's colour changes, including after loadDeckFor patches it
    // in.
    LaunchedEffect(item?.dominantColor) { glowRgb.value = pickGlowColor(null, item?.dominantColor) }
    // The deck filters are re-synced whenever prefs, search mode or the Kinopoisk key change.
    LaunchedEffect(state.prefs, state.searchMode, state.kpKey) { state.syncDeckFilters() }
    BoxWithConstraints(Modifier.fillMaxSize().padding(16.dp)) {
        with(
            DeckScreenBoxContent(
                state, ctx, item, LocalKinoMotion.current, state.prefs.isNightNow(), lowRam,
                MaterialTheme.colorScheme.background, state.deck.getOrNull(1), glowRgb, dragP, dragSigned,
                pendingDismiss, flyOutInProgress, burstKey, detailsFor,
            ),
        ) { Content() }
    }
    // The current deck copy is looked up by id so that data patched while the dialog is open shows
    // up. The snapshot is used if the card has left the deck.
    detailsFor.value?.let { shown ->
        val d = state.deck.firstOrNull { it.id == shown.id } ?: shown
        DeckDialog({ detailsFor.value = null }) {
            DeckDetailsColumnContent(
                d, state,
                onTrailer = { detailsFor.value = null; trailerFor.value = d },
                onDismiss = { detailsFor.value = null },
                ctx = ctx,
                // The card flies out with this verdict, as from a swipe.
                onVerdict = { kind -> detailsFor.value = null; if (!flyOutInProgress.value) pendingDismiss.value = d.id to kind },
                accents = LocalKinoAccents.current,
            )
        }
    }
    trailerFor.value?.let { t ->
        val loading = remember(t.id) { mutableStateOf(true) }
        val videos = remember(t.id) { mutableStateOf<List<Api.TrailerVideo>>(emptyList()) }
        LaunchedEffect(t.id) {
            videos.value = withContext(Dispatchers.IO) { resolveTrailers(state.prefs.tmdbKey, t) }
            // Set even when no videos were found, so the dialog stops loading.
            loading.value = false
        }
        // Joins the title with the year only when the year is positive, for example "Title 2010";
        // a year of 0 leaves just the title.
        val query = listOfNotNull(t.title, t.year.takeIf { it > 0 }).joinToString(" ")
        DeckDialog({ trailerFor.value = null }) {
            // The second argument is true when any video has language "RU".
            with(TrailerDialogColumnContent(t, videos.value.any { it.lang == "RU" }, { trailerFor.value = null }, loading, ctx, videos, query)) {
                Content()
            }
        }
    }
}

@Composable
private fun DeckDialog(onDismiss: () -> Unit, content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(28.dp), color = MaterialTheme.colorScheme.surface) { Column(content = content) }
    }
}

/**
 * Для текущей позиции колоды: постеры трёх ближайших карточек заранее в размер коробки; для двух
 * верхних — цвет свечения, ключ трейлера, онлайн-кинотеатры (TMDB) и рейтинги OMDb, всё вне Main.
 */
internal suspend fun loadDeckFor(w: Int, h: Int, state: AppState, ctx: Context) {
    // Nothing is loaded before the box has a measured size.
    if (w <= 0 || h <= 0) return
    val loader = ctx.imageLoader
    val ahead = state.deck.take(3)
    // The top three posters are enqueued at the exact box size with the same request config the
    // card uses.
    ahead.forEach { t -> t.poster?.let { loader.enqueue(deckPosterConfig(ImageRequest.Builder(ctx).data(it).size(w, h)).build()) } }
    for (t in ahead.take(2)) {
        val key = state.prefs.tmdbKey
        if (t.dominantColor == null && t.poster != null) {
            // An 8×8 software bitmap allows getPixel. Scaling it to 1×1 with filtering gives a
            // blended colour for the whole poster.
            val small = loader.execute(ImageRequest.Builder(ctx).data(t.poster).size(8, 8).allowHardware(false).build())
            (small.drawable as? BitmapDrawable)?.bitmap?.let { b ->
                val c = Bitmap.createScaledBitmap(b, 1, 1, true).getPixel(0, 0)
                state.patchItem(t.id) { copy(dominantColor = c) }
            }
        }
        // The item's own key is tried first, then a lookup. If nothing is found, nothing is
        // stored, so the next call tries again.
        if (t.id !in state.trailerKeys) {
            (t.trailerYt ?: withContext(Dispatchers.IO) { Api.pickTrailerKey(resolveTrailers(key, t)) })
                ?.let { state.trailerKeys += t.id to it }
        }
        // Stored once per id when a TMDB key is set, even if the list is empty.
        if (key.isNotBlank() && t.id !in state.watchProviders) state.watchProviders += t.id to loadWatchProviders(key, t)
        if (omdbEnabled(state.omdbKey) && !t.hasOmdb) {
            // Missing ratings are stored as 0 and 0.0.
            loadOmdbRatings(state, t, state.omdbKey)?.let { r ->
                state.patchItem(t.id) { copy(omdbImdb = r.imdb ?: 0.0, omdbRt = r.rt ?: 0, omdbMc = r.mc ?: 0) }
            }
        }
    }
}

/** Меняет тайтл [id] и в колоде, и в каталоге. */
private fun AppState.patchItem(id: String, change: TitleItem.() -> TitleItem) {
    // Both lists are updated so the deck and the catalog keep the same data.
    deck = deck.map { if (it.id == id) it.change() else it }
    catalog = catalog.map { if (it.id == id) it.change() else it }
}

/** Видео или поиск во внешнем приложении; без подходящего приложения — короткое сообщение. */
fun openVideoUrl(ctx: Context, url: String) {
    try {
        // NEW_TASK lets the call work from a Context that is not an Activity.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(ctx, "Нет приложения, чтобы открыть видео", Toast.LENGTH_SHORT).show()
    }
}

/** Ссылка поиска трейлера: [base] сайта + «<запрос> трейлер». */
fun trailerSearchUrl(query: String, base: String): String = base + URLEncoder.encode("$query трейлер", "UTF-8")
