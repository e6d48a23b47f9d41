/*
 * Builds the scrollable body of a title-details dialog: a header with an optional poster beside
 * stacked metadata, then the description, an optional watch-provider row, a trailer button, three
 * verdict buttons and a back button. It reads only the passed item and AppState. Every action
 * leaves through the callbacks, so the caller decides what trailer, verdict and dismiss actually
 * do. The verdict buttons map one-to-one onto VerdictKind.SKIP, WATCHED and WANT. Poster loading
 * goes to Coil with a request sized to the on-screen box.
 */
package app.elnelio

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
internal fun ColumnScope.DeckDetailsColumnContent(
    item: TitleItem,
    state: AppState,
    onTrailer: () -> Unit,
    onDismiss: () -> Unit,
    ctx: Context,
    onVerdict: (VerdictKind) -> Unit,
    accents: KinoAccents,
) {
            // Padding sits outside verticalScroll, so the 20dp margin stays fixed while the
            // content scrolls inside it; rememberScrollState keeps the scroll position across
            // recompositions.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // When poster is null the whole block, including the 14dp spacer, is skipped,
                    // and the text column starts at the row's left edge.
                    item.poster?.let { url ->
                        // Плакат в шапке диалога 84×124: загружаем с явным размером
                        // и RGB_565, чтобы экономить память.
                        val density = LocalDensity.current
                        // The request is remembered with url as its only key, so it is rebuilt
                        // only when the url changes. At density 3.0 the decode size works out to
                        // 252×372 px.
                        val posterRequest = remember(url) {
                            ImageRequest.Builder(ctx).data(url)
                                .size(
                                    with(density) { 84.dp.roundToPx() },
                                    with(density) { 124.dp.roundToPx() }
                                )
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .crossfade(150).build()
                        }
                        // Crop fills the 84×124 box and cuts off any overflow, and clip then
                        // rounds the corners.
                        AsyncImage(
                            model = posterRequest,
                            contentDescription = item.title,
                            modifier = Modifier.size(84.dp, 124.dp).clip(RoundedCornerShape(12.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.size(14.dp))
                    }
                    // weight(1f) gives the text column whatever width the poster and spacer leave
                    // in the row.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(item.title, maxLines = 3, style = MaterialTheme.typography.titleMedium)
                        // Each part is either a string or null, nulls are dropped, and the rest
                        // are joined with " · ". For example, year 0, blank runtime, positive
                        // rating and a movie give "★ <rating> <source> · Фильм". A rating of 0.0
                        // or below is omitted, and any type other than SERIES is labelled "Фильм".
                        Text(
                            listOf(
                                item.year.takeIf { it > 0 }?.toString(),
                                item.runtimeText.takeIf { it.isNotBlank() },
                                if (item.rating > 0.0) "★ ${ratingText(item.rating)} ${item.ratingSource}" else null,
                                if (item.type == MediaType.SERIES) "Сериал" else "Фильм",
                            ).filterNotNull().joinToString(" · "),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // omdbLine can return null, and in that case no line is drawn.
                        item.omdbLine()?.let {
                            Text(
                                it,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        if (item.genres.isNotEmpty()) {
                            // distinct runs after genreName, so two ids that map to the same name
                            // appear only once.
                            Text(
                                item.genres.map { genreName(it) }.distinct().joinToString(", "),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // An empty or whitespace-only overview is replaced by the fallback text.
                Text(
                    item.overview.ifBlank { "Описание пока недоступно." },
                    style = MaterialTheme.typography.bodyLarge,
                )

                // Список платформ; если он пуст, строка не показывается.
                val providers = state.watchProviders[item.id].orEmpty()
                if (providers.isNotEmpty()) {
                    // The spacer sits inside the check, so no extra gap appears when there are no
                    // providers.
                    Spacer(Modifier.height(12.dp))
                    WatchProvidersRow(providers, 5, 5, false)
                }

                Spacer(Modifier.height(16.dp))
                // onTrailer is passed positionally as onClick; the shared min height and shape
                // keep this button consistent with the other dialog actions.
                OutlinedButton(
                    onTrailer,
                    modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = DIALOG_ACTION_MIN_HEIGHT),
                    shape = DIALOG_ACTION_SHAPE,
                ) { Text("Трейлер", maxLines = 2, textAlign = TextAlign.Center) }
                Spacer(Modifier.height(12.dp))
                // Три кнопки вердикта в один ряд с равной шириной.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The horizontal content padding is cut to 6dp and labels may wrap to two
                    // lines, so the long texts fit in a third of the row instead of being clipped.
                    OutlinedButton(
                        onClick = { onVerdict(VerdictKind.SKIP) },
                        modifier = Modifier.weight(1f).defaultMinSize(minHeight = DIALOG_ACTION_MIN_HEIGHT),
                        shape = DIALOG_ACTION_SHAPE,
                        contentPadding = PaddingValues(horizontal = 6.dp),
                    ) {
                        Text("НЕ БУДУ", maxLines = 2, textAlign = TextAlign.Center)
                    }
                    // WATCHED and WANT are filled buttons in the azure and coral accents with
                    // white text, while SKIP stays outlined.
                    Button(
                        onClick = { onVerdict(VerdictKind.WATCHED) },
                        modifier = Modifier.weight(1f).defaultMinSize(minHeight = DIALOG_ACTION_MIN_HEIGHT),
                        shape = DIALOG_ACTION_SHAPE,
                        colors = ButtonDefaults.buttonColors(containerColor = accents.azure, contentColor = Color.White),
                        contentPadding = PaddingValues(horizontal = 6.dp),
                    ) {
                        Text("УЖЕ ПОСМОТРЕЛ", maxLines = 2, textAlign = TextAlign.Center)
                    }
                    Button(
                        onClick = { onVerdict(VerdictKind.WANT) },
                        modifier = Modifier.weight(1f).defaultMinSize(minHeight = DIALOG_ACTION_MIN_HEIGHT),
                        shape = DIALOG_ACTION_SHAPE,
                        colors = ButtonDefaults.buttonColors(containerColor = accents.coral, contentColor = Color.White),
                        contentPadding = PaddingValues(horizontal = 6.dp),
                    ) {
                        Text("ХОЧУ В СПИСОК", maxLines = 2, textAlign = TextAlign.Center)
                    }
                }
                Spacer(Modifier.height(6.dp))
                // Dismissing goes only through onDismiss; nothing here changes state before the
                // callback.
                TextButton(onDismiss, modifier = Modifier.fillMaxWidth()) { Text("НАЗАД В ЛЕНТУ") }
            }
}
