/*
 * Builds the body of a trailer dialog for one title: a heading with the title, a loading note, one
 * tappable row per found video, a block of web-search buttons and a close button. The class only
 * holds its inputs, and Content reads loading and videos as MutableState, so the column recomposes
 * whenever the owner of those states updates them. Each video row or search button opens a URL
 * through openVideoUrl and then calls onDismiss, while the close button only dismisses. Content is
 * a ColumnScope extension, so it has to be called from inside a Column.
 */
package app.elnelio

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * query is the text handed to trailerSearchUrl for every search target, and hasRu decides whether
 * the search buttons also appear when the video list is not empty.
 */
internal class TrailerDialogColumnContent(
    private val item: TitleItem,
    private val hasRu: Boolean,
    private val onDismiss: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val ctx: Context,
    private val videos: MutableState<List<Api.TrailerVideo>>,
    private val query: String,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            Text("Трейлеры", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(item.title, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(12.dp))

            // The note depends only on loading, and the list below still renders whatever videos
            // holds, so the note and video rows can be on screen together.
            if (loading.value) {
                Text(
                    "Ищем трейлеры…",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = .7f)
                )
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                for (v in videos.value) {
                    // Known English type names map to Russian captions, and any other value,
                    // including an empty one, falls back to "Видео".
                    val raw = when (v.type) {
                        "Trailer" -> "Трейлер"
                        "Teaser" -> "Тизер"
                        "Clip" -> "Отрывок"
                        "Featurette" -> "О фильме"
                        else -> "Видео"
                    }
                    // The source check comes first, so a Cinemeta video shows its source even when
                    // lang is set. For example, a "Teaser" from another source with lang "en"
                    // reads "Тизер · en", and one with a blank lang reads just "Тизер".
                    val label = when {
                        v.source == "Cinemeta" -> "$raw · Cinemeta"
                        v.lang.isNotBlank() -> "$raw · ${v.lang}"
                        else -> raw
                    }
                    val shape = RoundedCornerShape(Radii.panel)
                    val containerColor = MaterialTheme.colorScheme.surfaceVariant
                    // Keyed on ctx, v and onDismiss, so the handler is rebuilt only when one of
                    // them changes; the video opens before the dialog is dismissed.
                    val onClick = remember(ctx, v, onDismiss) {
                        {
                            // The watch URL is built from youtubeKey alone, whatever the video's
                            // source or type.
                            openVideoUrl(ctx, "https://www.youtube.com/watch?v=${v.youtubeKey}")
                            onDismiss()
                        }
                    }
                    Surface(
                        onClick = onClick,
                        modifier = Modifier.fillMaxWidth(),
                        shape = shape,
                        color = containerColor,
                    ) {
                        VideoLabel(v, label)
                    }
                }
            }

            // Поиск по названию — показываем под списком прямых
            // результатов (или вместо него, если их нет).
            if (!loading.value && (videos.value.isEmpty() || !hasRu)) {
                // This block runs only once loading is false, and then only when the list is empty
                // or hasRu is false, so three videos with hasRu true hide it. The spacer separates
                // it from the rows only when rows are shown above.
                if (videos.value.isNotEmpty()) Spacer(Modifier.height(14.dp))
                Text("Искать трейлер", style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(8.dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each pair is the button text and the base passed with query to
                    // trailerSearchUrl. The order of the list is the order of the buttons.
                    val targets = listOf(
                        "YouTube" to "https://www.youtube.com/results?search_query=",
                        "Rutube" to "https://rutube.ru/search/?query=",
                        "VK Видео" to "https://vk.com/video?q=",
                    )
                    for ((tag, base) in targets) {
                        // base is part of the key, so each of the three buttons keeps its own
                        // handler. A change in query or ctx rebuilds all of them.
                        val onClick = remember(ctx, query, base, onDismiss) {
                            {
                                openVideoUrl(ctx, trailerSearchUrl(query, base))
                                onDismiss()
                            }
                        }
                        OutlinedButton(
                            onClick = onClick,
                            modifier = Modifier
                                .fillMaxWidth()
                                .defaultMinSize(minHeight = 48.dp),
                            shape = RoundedCornerShape(Radii.panel),
                        ) {
                            SearchLabel(tag)
                        }
                    }
                }
            }
            // This message appears only when the list is empty after loading, which is exactly
            // when the search section above is also shown, matching its wording.
            if (!loading.value && videos.value.isEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "Прямых трейлеров не нашлось — воспользуйтесь поиском выше.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = .7f),
                )
            }

            Spacer(Modifier.height(12.dp))
            // Shown in every state, including while loading, and it closes the dialog without
            // opening anything.
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text("Закрыть")
            }
        }
    }
}
