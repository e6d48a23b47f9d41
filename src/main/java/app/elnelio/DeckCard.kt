/*
 * Implements the draggable top card of the deck and the visuals drawn with it. SwipeCard turns
 * finger movement from detectDragGestures into the offset Animatables of a SwipeableCardState, and
 * graphicsLayer draws the card from those offsets. On release the card either flies out and fades,
 * then reports its verdict, or springs back while trackDrag keeps reporting progress. A verdict
 * picked in the details dialog arrives through `flying` and takes the same release path. The other
 * composables cover the poster card with its load stages, the shimmer placeholder, the provider
 * row, small labels, the hearts burst and the edge glow.
 */
package app.elnelio

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.request.ImageRequest
import coil.size.Scale
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch

/**
 * Верхняя карточка колоды: тянется пальцем (SwipeableCardState); бросок вправо — «Хочу», влево —
 * «Не моё», вверх — «Смотрел» (decideAction за порогом swipeThresholdPx), иначе пружина назад.
 * Вердикт берётся через [canDismiss] (один на карточку); [flying] — вердикт из диалога подробностей.
 */
@Composable
internal fun SwipeCard(
    item: TitleItem,
    flying: VerdictKind?,
    onSettled: () -> Unit,
    onFlying: () -> Unit,
    onVerdict: (VerdictKind) -> Unit,
    onDrag: (Float) -> Unit,
    onTrailer: () -> Unit,
    onDetails: () -> Unit,
    canDismiss: () -> Boolean,
    onCancelDismiss: () -> Unit,
    providers: List<Api.WatchProvider>,
    onMotion: (Boolean) -> Unit,
    onDragSigned: (Float) -> Unit,
    trailerKey: String?,
    accent: Color,
    boxWidthPx: Int,
    boxHeightPx: Int,
) {
    // remember has no key here, so the state is built once for this call site; a different item at
    // the same site keeps the old state.
    val card = remember { SwipeableCardState(item.id) }
    val scope = rememberCoroutineScope()
    // True only between an accepted drag start and its end or cancel. It gates the move, end and
    // cancel handlers, and trackDrag stops emitting once it turns true.
    val userDragging = remember { mutableStateOf(false) }
    // Set when this card has won canDismiss. On dispose, a claim that never finished is handed
    // back through onCancelDismiss.
    val owns = remember { mutableStateOf(false) }
    // Kept so that a new drag can cancel a running spring-back before it snaps the offsets.
    val springJob = remember { mutableStateOf<Job?>(null) }
    // The pointerInput coroutine and trackDrag live longer than one composition; reading through
    // State lets them call the newest callbacks rather than the first ones captured.
    val currentOnDragProgress = rememberUpdatedState(onDrag)
    val currentOnDragSigned = rememberUpdatedState(onDragSigned)
    val width = boxWidthPx.toFloat()
    // The same value is used as both the horizontal and the vertical threshold in every call
    // below.
    val threshold = swipeThresholdPx(width)
    val spec = remember { spring<Float>(SWIPE_SPRING_DAMPING_RATIO, SWIPE_SPRING_STIFFNESS) }
    // true — the card took the verdict and flies out; false — it springs back to the centre.
    val release: (VerdictKind?, Float) -> Boolean = { kind, velocity ->
        if (kind != null && canDismiss()) {
            // The claim and the input lock are set before the coroutine starts. Later drags, a
            // `flying` verdict and the dispose handler therefore see them at once.
            owns.value = true
            card.inputLocked = true
            onFlying()
            onMotion(true)
            // coroutineScope waits for both the fly-out and the fade. Only then is the card marked
            // dismissed, so dismissed is already true if onVerdict removes the card and the
            // dispose check runs.
            scope.launch {
                coroutineScope {
                    launch {
                        // Distance is a multiple of the card width and duration also depends on
                        // the throw speed. A dialog verdict passes velocity 0.
                        flyOut(kind, card.offsetX, width * flyOutDistanceFactor(velocity), flyOutDurationMs(velocity),
                            FlyOutEasing, card.offsetY, width)
                    }
                    launch { fadeOutCard(card.alpha) }
                }
                card.dismissed = true
                onMotion(false)
                onVerdict(kind)
                onSettled()
            }
            true
        } else {
            // Also reached when a verdict was found but canDismiss refused it, so a refused throw
            // returns to the centre like a short drag.
            springJob.value = scope.springBack(card.offsetX, spec, card.offsetY, userDragging, currentOnDragProgress, threshold, threshold, currentOnDragSigned)
            onMotion(false)
            false
        }
    }
    // If the card is already locked (flying) or release refuses the verdict, onSettled is called
    // at once so the caller does not wait. Otherwise onSettled comes at the end of the fly-out.
    LaunchedEffect(flying) {
        if (flying != null && (card.inputLocked || !release(flying, 0f))) onSettled()
    }
    DisposableEffect(Unit) {
        onDispose {
            if (owns.value && !card.dismissed) onCancelDismiss()
            onMotion(false)
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(item.id, boxWidthPx) {
                val tracker = VelocityTracker()
                // The offsets are summed locally because snapTo runs in launched coroutines and
                // the Animatable values may lag behind the deltas.
                var x = 0f
                var y = 0f
                detectDragGestures(
                    onDragStart = {
                        if (!card.inputLocked) {
                            tracker.resetTracking()
                            // Starting from the current offsets lets a card caught mid-spring
                            // continue from where it is, without a jump.
                            x = card.offsetX.value
                            y = card.offsetY.value
                            userDragging.value = true
                            // Cancelled so that the spring does not fight the snaps that follow.
                            springJob.value?.cancel()
                            onMotion(true)
                            scope.launch { snapOffsets(card.offsetX, x, card.offsetY, y) }
                        }
                    },
                    onDragEnd = {
                        if (userDragging.value) {
                            userDragging.value = false
                            val v = tracker.calculateVelocity()
                            // The verdict comes from position alone; velocity only shapes the
                            // fly-out. For WATCHED the vertical speed is used, and for the other
                            // verdicts the horizontal speed. A null kind springs back.
                            val kind = decideAction(x, y, threshold, threshold)
                            release(kind, if (kind == VerdictKind.WATCHED) v.y else v.x)
                        }
                    },
                    onDragCancel = {
                        if (userDragging.value) {
                            userDragging.value = false
                            // A cancelled gesture never yields a verdict.
                            release(null, 0f)
                        }
                    },
                ) { change, delta ->
                    if (userDragging.value) {
                        // Consumed so that parent containers do not also react to the drag.
                        change.consume()
                        tracker.addPosition(change.uptimeMillis, change.position)
                        x += delta.x
                        y += delta.y
                        scope.launch { card.offsetX.snapTo(x); card.offsetY.snapTo(y) }
                        // Progress is the larger of the two axis fractions.
                        currentOnDragProgress.value(maxOf(stampProgress(x, threshold), stampProgress(y, threshold)))
                        // The offset is signed and clamped to the threshold. With threshold 300, x
                        // = -150 gives -0.5 and x = 600 gives 1. A zero threshold yields 0 instead
                        // of dividing by zero.
                        currentOnDragSigned.value(if (threshold > 0f) (x / threshold).coerceIn(-1f, 1f) else 0f)
                    }
                }
            }
            .graphicsLayer {
                // These values are read inside graphicsLayer, so moving the offsets redraws the
                // layer without recomposing the content.
                translationX = card.offsetX.value
                translationY = swipeVisualY(card.offsetY.value)
                rotationZ = swipeRotationDeg(card.offsetX.value, width)
                alpha = card.alpha.value
            }
            .shadow(14.dp, RoundedCornerShape(Radii.card), ambientColor = accent, spotColor = accent),
    ) {
        // A fresh top card starts the stage from rest: no drag progress, no trail.
        PosterCard(item, { onDrag(0f); onDragSigned(0f) }, onDetails, boxWidthPx, boxHeightPx, providers, trailerKey, onTrailer)
        // Placed after the poster so the stamp draws above it.
        VerdictStamp(card, threshold)
    }
}

/**
 * Starts slow and ends at full speed, so the card leaves the screen while accelerating.
 */
private val FlyOutEasing = CubicBezierEasing(0.4f, 0f, 1f, 1f)

/** Штамп вердикта по смещению пальца (stampKindForOffsets), проявляется до порога. */
@Composable
private fun BoxScope.VerdictStamp(card: SwipeableCardState, threshold: Float) {
    // The offsets are read during composition, so the stamp recomposes on every drag frame; a null
    // kind shows no stamp.
    val x = card.offsetX.value
    val y = card.offsetY.value
    val kind = stampKindForOffsets(x, y) ?: return
    val accents = LocalKinoAccents.current
    val (color, align, tilt) = when (kind) {
        // WANT sits top-left tilted -14°, SKIP sits top-right tilted +14°, and WATCHED sits
        // centred with no tilt.
        VerdictKind.WANT -> Triple(accents.coral, Alignment.TopStart, -14f)
        VerdictKind.SKIP -> Triple(Color(0xFF4EA8DE), Alignment.TopEnd, 14f)
        VerdictKind.WATCHED -> Triple(accents.azure, Alignment.Center, 0f)
    }
    Text(
        verdictStampLabel(kind),
        Modifier
            .align(align)
            .padding(28.dp)
            .graphicsLayer {
                // Fades in along the axis that matches the stamp: vertical for WATCHED, horizontal
                // otherwise.
                alpha = stampProgress(if (kind == VerdictKind.WATCHED) y else x, threshold)
                rotationZ = tilt
            }
            .border(3.dp, color, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 4.dp),
        color = color,
        fontSize = 30.sp,
        fontWeight = FontWeight.Black,
    )
}

/**
 * Пока карточка пружинит к центру, сообщает долю порога и знак смещения; заканчивает, когда
 * пружины встали или палец снова взял карточку.
 */
internal suspend fun trackDrag(
    offX: Animatable<Float, AnimationVector1D>,
    offY: Animatable<Float, AnimationVector1D>,
    userDragging: MutableState<Boolean>,
    currentOnDragProgress: State<(Float) -> Unit>,
    thresholdX: Float,
    thresholdY: Float,
    currentOnDragSigned: State<(Float) -> Unit>,
) {
    // The Triple changes whenever an offset moves or an animation starts or stops. transformWhile
    // emits only while no finger holds the card. It stops after the emission in which both springs
    // have stopped, so the resting values are still reported once.
    snapshotFlow { Triple(offX.value, offY.value, offX.isRunning || offY.isRunning) }
        .transformWhile { if (!userDragging.value) emit(it); it.third && !userDragging.value }
        .collect { (x, y) ->
            currentOnDragProgress.value(maxOf(stampProgress(x, thresholdX), stampProgress(y, thresholdY)))
            // Same clamp as during a drag. With threshold 200 and x = -50 this gives -0.25; at
            // rest x = 0 gives 0.
            currentOnDragSigned.value(if (thresholdX > 0f) (x / thresholdX).coerceIn(-1f, 1f) else 0f)
        }
}

/** Вердикт улетевшей карточки: запись в AppState; «Хочу» запускает разлёт сердечек. */
internal fun applyDismiss(state: AppState, burstKey: MutableState<Int>, item: TitleItem, kind: VerdictKind) {
    // The burst fires only when completeDismiss returns true and the verdict is WANT. Bumping the
    // counter gives anything keyed on it a new value.
    if (state.completeDismiss(item, kind) && kind == VerdictKind.WANT) burstKey.value++
}

/**
 * Постер-карточка колоды: PosterCardContent с запросами в размер коробки и стадиями по posterStage.
 * [onTitleFocus] — карточка с этим тайтлом вышла на сцену.
 */
@Composable
internal fun PosterCard(
    item: TitleItem,
    onTitleFocus: () -> Unit,
    onPosterTap: () -> Unit,
    boxWidthPx: Int,
    boxHeightPx: Int,
    providers: List<Api.WatchProvider> = emptyList(),
    trailerKey: String? = null,
    onTrailer: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme
    // Both flags reset for each item id. They are handed to PosterCardContent as mutable state,
    // and posterStage combines them with whether a dominant colour is known.
    val thumbReady = remember(item.id) { mutableStateOf(false) }
    val fullReady = remember(item.id) { mutableStateOf(false) }
    // Runs on first composition and again on each id change; SwipeCard uses it to zero the drag
    // progress.
    LaunchedEffect(item.id) { onTitleFocus() }
    BoxWithConstraints(Modifier.fillMaxSize().clip(RoundedCornerShape(Radii.card)).background(cs.surfaceVariant)) {
        val stage = posterStage(item.dominantColor != null, thumbReady.value, fullReady.value)
        // PosterCardContent returns a function of the box scope, which is invoked here with this.
        PosterCardContent(boxWidthPx, boxHeightPx, item, stage, thumbReady, fullReady, cs, onPosterTap, ctx, providers, trailerKey, onTrailer)(this)
    }
}

/** Запрос постера колоды: кадрирование под карточку, без crossfade — проявление делает PosterCardContent. */
internal fun deckPosterConfig(builder: ImageRequest.Builder): ImageRequest.Builder = builder.scale(Scale.FILL).crossfade(false)

/** Мерцающая заглушка, пока грузится постер; без бесконечных анимаций (экономия) — ровный фон. */
@Composable
internal fun ShimmerPlaceholder(modifier: Modifier) {
    val motion = LocalKinoMotion.current
    val base = MaterialTheme.colorScheme.surfaceVariant
    // When infinite motion is off, the shift is fixed at 0.5 and the highlight stays still in the
    // middle.
    val shift: State<Float> = if (motion.infinite) {
        rememberInfiniteTransition(label = "shimmer")
            .animateFloat(0f, 1f, infiniteRepeatable(tween(motion.drift() * 2, easing = LinearEasing)), label = "shimmerShift")
    } else {
        remember { mutableStateOf(0.5f) }
    }
    Box(
        modifier.drawBehind {
            // Maps shift 0..1 to a highlight centre between -0.5 and 1.5 widths. For example 0
            // gives -0.5w, 0.5 gives 0.5w and 1 gives 1.5w, so the band fully enters and leaves
            // the box.
            val x = size.width * (shift.value * 2f - 0.5f)
            drawRect(
                Brush.linearGradient(
                    listOf(base, Color.White.copy(alpha = 0.25f).compositeOver(base), base),
                    start = Offset(x - size.width / 2, 0f),
                    end = Offset(x + size.width / 2, size.height),
                ),
            )
        },
    )
}

/** Где смотреть: до [maxLogos] логотипов (CoverImage) и до [maxNames] названий; [onPoster] — белый текст поверх постера. */
@Composable
internal fun WatchProvidersRow(providers: List<Api.WatchProvider>, maxLogos: Int, maxNames: Int, onPoster: Boolean) {
    val ctx = LocalContext.current
    val px = with(LocalDensity.current) { 24.dp.roundToPx() }
    // One loader is kept per pixel size and context; each call draws one logo URL.
    val logo = remember(px, ctx) { CoverImage(px, px, ctx) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Logos skip providers with a blank URL, while names come from the full list.
        for (p in providers.filter { it.logoUrl.isNotBlank() }.take(maxLogos)) {
            Box(Modifier.size(24.dp).clip(RoundedCornerShape(6.dp))) { logo(p.logoUrl) }
        }
        // Counts providers beyond the named ones. With 5 providers and maxNames 3 the text reads
        // the first three names and then "+2".
        val more = providers.size - maxNames
        Text(
            "Смотреть: " + providers.take(maxNames).joinToString(", ") { it.name } + if (more > 0) " +$more" else "",
            color = if (onPoster) Color.White.copy(alpha = 0.92f) else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Подпись чипа жанра на карточке. */
@Composable
internal fun genreLabel(name: String) =
    Text(name, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), fontSize = 13.sp, fontWeight = FontWeight.Medium)

/** Подпись кнопки трейлера на карточке. */
@Composable
internal fun trailerButtonLabel() =
    Text("▶  Трейлер", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), fontWeight = FontWeight.SemiBold)

/** Подпись кнопки поиска трейлера на сайте [tag]. */
@Composable
internal fun SearchLabel(tag: String) = Text("Найти на $tag", maxLines = 1)

/** Строка видео в диалоге трейлеров: название и «тип · язык/источник». */
@Composable
internal fun VideoLabel(v: Api.TrailerVideo, label: String) {
    Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text(v.name, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Разлёт сердечек и искр снизу вверх после «Хочу»; частицы — burstParticles([seed]). */
@Composable
internal fun HeartsBurst(seed: Int, modifier: Modifier) {
    // Both are keyed on seed, so a new seed builds new particles and restarts t from 0.
    val particles = remember(seed) { burstParticles(seed) }
    val t = remember(seed) { Animatable(0f) }
    val duration = LocalKinoMotion.current.drift()
    val accents = LocalKinoAccents.current
    // colorIdx indexes this three-entry list.
    val colors = listOf(accents.coral, Color(0xFFFF8FB1), Color(0xFFFFC857))
    LaunchedEffect(seed) { t.animateTo(1f, tween(duration)) }
    Canvas(modifier) {
        val p = t.value
        // After the animation ends nothing is drawn.
        if (p >= 1f) return@Canvas
        // Canvas y grows downward, so a particle rises only when the sine of its angle is
        // negative. For example 270° moves straight up by d.
        val origin = Offset(size.width / 2, size.height)
        for (b in particles) {
            val rad = Math.toRadians(b.angleDeg.toDouble())
            val d = b.distDp.dp.toPx() * p
            val c = origin + Offset(cos(rad).toFloat() * d, sin(rad).toFloat() * d)
            // Alpha falls linearly with progress, so at p = 0.25 it is 0.75.
            val color = colors[b.colorIdx].copy(alpha = 1f - p)
            if (b.heart) drawPath(heartPath(c, b.sizeDp.dp.toPx() * heartPulseScale(p)), color)
            else drawCircle(color, b.sizeDp.dp.toPx() / 4, c)
        }
    }
}

/**
 * The point sits at c.y + 0.35s, and two mirrored cubic lobes meet at the notch at c.y - 0.3s,
 * symmetric about c.x.
 */
private fun heartPath(c: Offset, s: Float) = Path().apply {
    moveTo(c.x, c.y + s * 0.35f)
    cubicTo(c.x - s * 0.9f, c.y - s * 0.25f, c.x - s * 0.35f, c.y - s * 0.8f, c.x, c.y - s * 0.3f)
    cubicTo(c.x + s * 0.35f, c.y - s * 0.8f, c.x + s * 0.9f, c.y - s * 0.25f, c.x, c.y + s * 0.35f)
    close()
}

/** Свечение у края, куда тянут карточку: сила и размер — dragGlowAlpha/dragGlowScale; смещение читается при рисовании. */
@Composable
internal fun DragGlowTrail(color: Color, signed: () -> Float, positive: Boolean, modifier: Modifier) {
    Box(
        modifier.drawBehind {
            // The offset is read while drawing, so the glow follows the drag without
            // recomposition.
            val f = signed()
            // The glow draws only on the side that matches the sign. At f = 0 the check passes
            // only for the left trail, where positive is false.
            if ((f > 0f) != positive) return@drawBehind
            val r = size.minDimension * 0.75f * dragGlowScale(f)
            // The glow is centred on the right or left edge at 45% of the height, with a radius of
            // 0.75 × the shorter side × dragGlowScale.
            val center = Offset(if (positive) size.width else 0f, size.height * 0.45f)
            drawCircle(Brush.radialGradient(listOf(color.copy(alpha = dragGlowAlpha(f)), Color.Transparent), center, r), r, center)
        },
    )
}
