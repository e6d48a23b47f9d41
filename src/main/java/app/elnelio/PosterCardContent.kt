/*
 * Renders one title card as stacked Compose layers inside a BoxWithConstraints. The layers are a
 * dominant-colour backdrop, an optional shimmer, and a blurred low-resolution thumbnail that shows
 * until the full poster loads and fades in. Above those sit a transparent tap layer, a dark bottom
 * gradient and a text block with genres, an auto-sized title, a meta line, the overview, providers
 * and a trailer button. The instance only holds inputs; invoke reads the box's constraints and
 * uses the box scope to align the badge and text block. The image loads report back through the
 * two shared MutableState flags, and fullReady both starts the fade and removes the thumbnail.
 */
package app.elnelio

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest

/**
 * Inputs for a single card. A reqW or reqH of zero or less means the image request uses the box's
 * maximum constraint instead. The caller owns thumbReady and fullReady; this class only ever sets
 * them to true from image success callbacks.
 */
internal class PosterCardContent(
    private val reqW: Int,
    private val reqH: Int,
    private val item: TitleItem,
    private val stage: PosterStage,
    private val thumbReady: androidx.compose.runtime.MutableState<Boolean>,
    private val fullReady: androidx.compose.runtime.MutableState<Boolean>,
    private val cs: ColorScheme,
    private val onClick: () -> Unit,
    private val ctx: Context,
    private val providers: List<Api.WatchProvider>,
    private val trailerKey: String?,
    private val onTrailer: () -> Unit,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // For example, reqW = 0 in a box 1080 px wide gives w = 1080, while reqW = 500 keeps 500
        // whatever the box width.
        val w = if (reqW <= 0) with(boxScope) { constraints.maxWidth } else reqW
        val h = if (reqH <= 0) with(boxScope) { constraints.maxHeight } else reqH
        // The title width always comes from the real box width, independent of reqW.
        val boxWidth = with(boxScope) { constraints.maxWidth }
        val poster = item.poster
        // Rebuilt only when the poster, w or h changes. It is null when the item has no poster,
        // which selects the title-only fallback below.
        val request = remember(poster, w, h) {
            poster?.let {
                deckPosterConfig(ImageRequest.Builder(ctx).data(it).size(w, h)).build()
            }
        }
        val full = fullReady.value
        // Animates from 0 to 1 over the motion exit duration once fullReady turns true, and drives
        // the full image's alpha.
        val fade by animateFloatAsState(
            targetValue = if (full) 1f else 0f,
            animationSpec = tween(durationMillis = LocalKinoMotion.current.exit()),
            label = "posterFade",
        )

        // Fills the card with the item's dominant colour first, so something shows before any
        // image arrives.
        item.dominantColor?.let { col ->
            Box(Modifier.fillMaxSize().background(Color(col)))
        }

        // Shimmers only while the stage is SHIMMER and a poster exists.
        if (stage == PosterStage.SHIMMER && item.poster != null) {
            ShimmerPlaceholder(Modifier.fillMaxSize())
        }

        // Derives the thumbnail by swapping the "/w500/" path segment for "/w92/", e.g.
        // ".../w500/a.jpg" becomes ".../w92/a.jpg". takeIf drops the result when nothing was
        // replaced, so a URL without "/w500/" gets no thumbnail.
        val thumbUrl = poster?.replace("/w500/", "/w92/")
            ?.takeIf { it != poster }
        // The thumbnail leaves composition as soon as the full image reports success, so it is not
        // kept under the opaque poster.
        if (thumbUrl != null && !fullReady.value) {
            val thumbReq = remember(thumbUrl) {
                ImageRequest.Builder(ctx)
                    .data(thumbUrl)
                    .size(96, 144)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build()
            }
            AsyncImage(
                model = thumbReq,
                contentDescription = null,
                modifier = Modifier.fillMaxSize()
                    .graphicsLayer { scaleX = 1.08f; scaleY = 1.08f }
                    .blur(18.dp),
                onSuccess = remember(thumbReady) {
                    { st: AsyncImagePainter.State.Success ->
                        thumbReady.value = true
                    }
                },
                contentScale = ContentScale.Crop,
            )
        }

        if (request != null) {
            // Starts fully transparent; its onSuccess sets fullReady, which triggers the fade
            // above and hides the thumbnail.
            AsyncImage(
                model = request,
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize()
                    .graphicsLayer { alpha = fade },
                onSuccess = remember(fullReady) {
                    { st: AsyncImagePainter.State.Success ->
                        fullReady.value = true
                    }
                },
                contentScale = ContentScale.Crop,
            )
        } else {
            // Fallback when there is no poster URL: a plain surface showing the title instead.
            Box(Modifier.fillMaxSize().background(cs.surfaceVariant), contentAlignment = Alignment.Center) {
                Text(item.title, modifier = Modifier.padding(20.dp), style = MaterialTheme.typography.titleLarge)
            }
        }

        // Прозрачный слой нажатия на всю карточку, без индикации.
        val interactionSource = androidx.compose.runtime.remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                )
        )

        // Transparent over the top 60%, darkening to 45% black at 80% and 88% black at the bottom,
        // so the white text stays readable over any poster.
        Box(
            Modifier.fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0.6f to Color.Transparent,
                        0.8f to Color.Black.copy(alpha = 0.45f),
                        1.0f to Color.Black.copy(alpha = 0.88f),
                    )
                )
        )

        // ─ ПРЕМЬЕРА — бейдж справа сверху ────────────────────────
        if (item.isNew) {
            // align exists only on a BoxScope, so it is reached through boxScope. Padding before
            // the background acts as an outer margin, and padding after it is the badge's inner
            // spacing.
            Box(
                modifier = with(boxScope) { Modifier.align(Alignment.TopEnd) }
                    .padding(12.dp)
                    .background(Color(0xFFF59E0B), RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    "ПРЕМЬЕРА",
                    color = Color(0xFF221800),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        // Pinned to the bottom of the card through the same box scope; the 18dp padding here is
        // what the title width calculation subtracts.
        Column(
            modifier = with(boxScope) { Modifier.align(Alignment.BottomStart) }.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            if (item.genres.isNotEmpty()) {
                androidx.compose.foundation.layout.Row(
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Distinct is applied after mapping, so different genre entries that map to
                    // the same name give one chip. At most three chips are shown.
                    val ruGenres = item.genres.map { genreName(it) }.distinct().take(3)
                    for (ruName in ruGenres) {
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = Color.White.copy(alpha = 0.18f),
                            contentColor = Color.White,
                            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.35f)),
                        ) { genreLabel(ruName) }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }

            // Авто-кегль заголовка: переменная длина (ru) на ширине карточки.
            val titleDensity = LocalDensity.current
            val titleMeasurer = rememberTextMeasurer()
            val titleBase = MaterialTheme.typography.titleLarge
            // Ширина контента = ширина карточки минус padding 18dp с каждой стороны.
            val titleMaxWidthPx = (boxWidth - with(titleDensity) { 36.dp.roundToPx() }).coerceAtLeast(1)
            // chooseTitleSp is given the size ladder and a predicate that is true when the title,
            // measured at that size, fits within two lines without overflowing width or height.
            // The result is cached per title and available width.
            val titleSp = androidx.compose.runtime.remember(item.title, titleMaxWidthPx) {
                chooseTitleSp(TITLE_SIZE_LADDER_SP) { sp ->
                    val style = titleBase.copy(fontSize = sp.sp)
                    !titleMeasurer.measure(
                        text = item.title,
                        style = style,
                        maxLines = 2,
                        softWrap = true,
                        overflow = TextOverflow.Clip,
                        constraints = Constraints(maxWidth = titleMaxWidthPx),
                    ).run { didOverflowHeight || didOverflowWidth }
                }
            }
            // Ellipsis still truncates the text if the chosen size does not fit in two lines.
            Text(item.title, color = Color.White,
                style = titleBase.copy(fontSize = titleSp.sp),
                maxLines = 2, overflow = TextOverflow.Ellipsis)

            Spacer(Modifier.height(6.dp))
            androidx.compose.foundation.layout.Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                val metaLine = deckMetaLine(
                    item.rating, item.year, item.runtimeText, item.type == MediaType.SERIES
                )
                // When the rating is positive, the leading "★ " plus rating text is styled amber
                // and bold, and the rest of metaLine after that prefix is appended plainly.
                // Otherwise the whole line is appended unstyled.
                val metaAnnotated = androidx.compose.runtime.remember(metaLine) {
                    buildAnnotatedString {
                        if (item.rating > 0) {
                            val label = "★ " + ratingText(item.rating)
                            withStyle(
                                SpanStyle(color = Color(0xFFF59E0B), fontWeight = FontWeight.Bold)
                            ) { append(label) }
                            append(metaLine.removePrefix(label))
                        } else {
                            append(metaLine)
                        }
                    }
                }
                // A weight with fill = false lets the meta text shrink and ellipsize to leave room
                // for the IMDb badge, without stretching when it is short.
                Text(
                    metaAnnotated,
                    modifier = Modifier.weight(1f, fill = false),
                    color = Color.White.copy(alpha = 0.92f), fontSize = 14.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The IMDb badge appears only for a positive rating.
                if (item.omdbImdb > 0.0) {
                    Spacer(Modifier.size(10.dp))
                    Box(
                        modifier = Modifier
                            .background(Color(0xFF111111), RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            "IMDb ★ " + ratingText(item.omdbImdb),
                            color = Color(0xFFF5C518),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            Spacer(Modifier.height(6.dp))
            // A blank overview is replaced by a placeholder message.
            Text(item.overview.takeIf { it.isNotBlank() } ?: "Описание пока недоступно.",
                color = Color.White.copy(alpha = 0.92f),
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 21.sp),
                maxLines = 2, overflow = TextOverflow.Ellipsis)

            if (providers.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                WatchProvidersRow(providers, 3, 2, true)
            }

            if (trailerKey != null) {
                Spacer(Modifier.height(12.dp))
                // The trailer button has its own click handler, separate from the card-wide tap
                // layer, and appears only when a trailer key exists.
                Surface(
                    shape = RoundedCornerShape(50),
                    color = Color.White.copy(alpha = 0.16f),
                    contentColor = Color.White,
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.4f)),
                    onClick = onTrailer,
                ) { trailerButtonLabel() }
            }
        }
    }
}
