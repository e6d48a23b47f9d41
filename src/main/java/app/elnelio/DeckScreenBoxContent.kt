/*
 * Renders the deck area inside a BoxWithConstraints. When there is a current title, it stacks
 * these layers from back to front: an ambient glow, the next card peeking underneath, a
 * directional drag trail, the swipeable top card and a hearts burst. Otherwise it shows an
 * explanation of why the deck is empty and recovery buttons. The class owns no Compose state
 * itself: the caller hands in MutableState holders, which this content reads for drawing and
 * writes from SwipeCard callbacks, so drag progress, signed drag, the pending dismissal, the
 * fly-out flag, the burst counter and the details target are shared with the caller. Deck loading
 * is relaunched whenever the deck index or the box size changes.
 */
package app.elnelio

import android.content.Context
import android.os.Build
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Содержимое BoxWithConstraints колоды: текущая карточка с подложкой или пустое состояние.
internal class DeckScreenBoxContent(
    private val state: AppState,
    private val ctx: Context,
    private val item: TitleItem?,
    private val motion: MotionTokens,
    private val night: Boolean,
    private val lowRam: Boolean,
    private val plainBg: Color,
    private val next: TitleItem?,
    private val glowRgb: MutableState<Int?>,
    private val dragP: MutableState<Float>,
    private val dragSigned: MutableState<Float>,
    private val pendingDismiss: MutableState<Pair<String, VerdictKind>?>,
    private val flyOutInProgress: MutableState<Boolean>,
    private val burstKey: MutableState<Int>,
    private val detailsFor: MutableState<TitleItem?>,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
                        // Width and height come from the incoming constraints in pixels, not dp,
                        // and are passed unchanged to loadDeckFor and to both PosterCard and
                        // SwipeCard.
                        val boxW = constraints.maxWidth
                        val boxH = constraints.maxHeight
                        // Keyed on index and both dimensions: a rotation or resize that changes
                        // maxWidth or maxHeight cancels the running load and starts a new one with
                        // the new pixel size, just as advancing deckIndex does.
                        LaunchedEffect(state.deckIndex, boxW, boxH) { loadDeckFor(boxW, boxH, state, ctx) }
                        // A null item selects the empty-state column below, even if state.deck
                        // still holds entries.
                        if (item != null) {
                            // Свечение вверху плавно перетекает к новому цвету. Низкое RAM или API ниже 31 —
                            // без blur, только радиальный градиент.
                            val glowRaw by animateColorAsState(
                                targetValue = glowRgb.value?.let { Color(it) } ?: Color.Transparent,
                                animationSpec = tween(motion.ambient()),
                                label = "ambientGlow",
                            )
                            // Night mode raises the glow's opacity, 0.52 against 0.30, so the tint
                            // stays visible on a dark background.
                            val glowAlpha = if (night) 0.52f else 0.30f
                            // BlurEffect needs RenderEffect support, which is only available from
                            // API 31 (S); low-RAM devices also skip it, since a full-width blurred
                            // layer is costly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !lowRam) {
                                // The radius is in raw pixels, not dp, so the visible spread is
                                // narrower on denser screens.
                                val glowBlurPx = 90f
                                Box(
                                    Modifier
                                        .align(Alignment.TopCenter)
                                        .fillMaxWidth(1f)
                                        .fillMaxHeight(PHI_INV)
                                        .graphicsLayer {
                                            // Decal tiling treats everything outside the layer as
                                            // transparent, so the blur fades out at the edges
                                            // instead of smearing the edge colour.
                                            // RoundedCornerShape(50) below is a percentage, which
                                            // makes the glow an ellipse.
                                            renderEffect = BlurEffect(glowBlurPx, glowBlurPx, TileMode.Decal)
                                        }
                                        .background(
                                            glowRaw.copy(alpha = glowAlpha),
                                            RoundedCornerShape(50),
                                        ),
                                )
                            } else {
                                // The fallback draws a radial gradient from the tinted glow to
                                // fully transparent plainBg, over a fixed 0.764 of the box height.
                                // It fakes the soft falloff without any blur.
                                Box(
                                    Modifier
                                        .align(Alignment.TopCenter)
                                        .fillMaxWidth()
                                        .fillMaxHeight(0.764f)
                                        .background(
                                            Brush.radialGradient(
                                                listOf(glowRaw.copy(alpha = glowAlpha), plainBg.copy(alpha = 0f)),
                                            ),
                                        ),
                                )
                            }
                            // Следующая карточка под текущей: скейлится и подъезжает по мере свайпа верхней.
                            if (next != null) {
                                Box(
                                    Modifier
                                        .fillMaxSize()
                                        .graphicsLayer {
                                            // The scale follows drag progress linearly: 0 gives
                                            // 0.92, 0.5 gives 0.96 and 1 gives full size. Reading
                                            // dragP inside the graphicsLayer lambda means a drag
                                            // only redraws the layer and does not recompose the
                                            // card.
                                            val ns = 0.92f + 0.08f * dragP.value
                                            scaleX = ns
                                            scaleY = ns
                                            // The offset runs the other way: 16 dp down at rest,
                                            // shrinking to 0 at full drag, so the card rises into
                                            // place as the top one leaves.
                                            translationY = 16.dp.toPx() * (1f - dragP.value)
                                        }
                                        .clip(RoundedCornerShape(Radii.card)),
                                ) {
                                    // The callbacks are no-ops, so taps or title focus on the
                                    // underlying card do nothing while it is only a preview.
                                    PosterCard(
                                        item = next,
                                        onTitleFocus = {}, onPosterTap = {},
                                        boxWidthPx = boxW, boxHeightPx = boxH,
                                    )
                                    // Приглушение по мере прохода — чтобы глаз держался за верхнюю.
                                    Box(
                                        Modifier
                                            .fillMaxSize()
                                            .graphicsLayer { alpha = (1f - dragP.value) * 0.15f }
                                            .background(Color.Black),
                                    )
                                }
                            }
                            // Шлейф по направлению свайпа: коралловый вправо, холодный влево.
                            val accents = LocalKinoAccents.current
                            // derivedStateOf means these booleans only change, and so only
                            // recompose, when the signed drag crosses ±0.02, not on every drag
                            // frame. Between -0.02 and 0.02 neither trail is shown.
                            val dragRight by remember { derivedStateOf { dragSigned.value > 0.02f } }
                            val dragLeft by remember { derivedStateOf { dragSigned.value < -0.02f } }
                            if (dragRight) {
                                // The trail gets a lambda instead of the value, so it can read the
                                // current drag offset itself without this scope recomposing.
                                DragGlowTrail(accents.coral, { dragSigned.value }, positive = true, Modifier.fillMaxSize())
                            }
                            if (dragLeft) {
                                DragGlowTrail(Color(0xFF4EA8DE), { dragSigned.value }, positive = false, Modifier.fillMaxSize())
                            }
                            // Keying on the id gives each new top card fresh SwipeCard state, so
                            // the offset and animation of a dismissed card do not carry over to
                            // the next one.
                            key(item.id) {
                                // The card is told to fly only if the pending dismissal names this
                                // same id. A pending entry for another title leaves flying null.
                                val pending = pendingDismiss.value
                                // onSettled clears pendingDismiss only when it still points to
                                // this item, so it never wipes a dismissal recorded for a
                                // different title, but it always clears the fly-out flag.
                                // onTrailer does nothing when no trailer key is stored; otherwise
                                // it builds a YouTube watch URL from the key. The accent passed in
                                // is the animated glow colour, so the card's tint follows the same
                                // transition as the glow.
                                SwipeCard(
                                    item = item,
                                    flying = pending?.takeIf { it.first == item.id }?.second,
                                    onSettled = { if (pendingDismiss.value?.first == item.id) pendingDismiss.value = null; flyOutInProgress.value = false },
                                    onFlying = { flyOutInProgress.value = true },
                                    onVerdict = { applyDismiss(state, burstKey, item, it) },
                                    onDrag = { dragP.value = it },
                                    onTrailer = { state.trailerKeys[item.id]?.let { k -> openVideoUrl(ctx, "https://www.youtube.com/watch?v=$k") } },
                                    onDetails = { detailsFor.value = item },
                                    canDismiss = { state.beginDismiss(item.id) },
                                    onCancelDismiss = { state.cancelDismiss(item.id) },
                                    providers = state.watchProviders[item.id].orEmpty(),
                                    onMotion = { state.deckMotion = it },
                                    onDragSigned = { dragSigned.value = it },
                                    trailerKey = state.trailerKeys[item.id],
                                    accent = glowRaw,
                                    boxWidthPx = boxW, boxHeightPx = boxH,
                                )
                            }
                            // Zero means no burst has been requested; once the counter is
                            // positive, its current value is handed to HeartsBurst, and the effect
                            // is drawn in a 260 dp band along the bottom.
                            if (burstKey.value > 0) {
                                HeartsBurst(burstKey.value, Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(260.dp))
                            }
                        } else {
                            // The branches are checked in order, and the first one that matches
                            // wins. For example, an empty deck that is both refreshing and
                            // genre-filtered shows the loading text, not the no-genre-match text.
                            // The final branch also covers a non-empty deck with no current item.
                            Column(
                                Modifier.fillMaxSize().padding(24.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // Пустая колода: идёт загрузка, идёт перевод названий, пустой жанровый срез
                                // или карточки закончились.
                                if (state.deck.isEmpty() && state.refreshing) {
                                    Text("Загружаю каталог…", style = MaterialTheme.typography.titleLarge)
                                    Spacer(Modifier.height(10.dp))
                                    Text(
                                        "Первая загрузка занимает несколько секунд — карточки появятся сами, обновлять вручную не нужно.",
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                } else if (state.deck.isEmpty() && state.bridging) {
                                    Text("Подтягиваю русские названия…", style = MaterialTheme.typography.titleLarge)
                                    Spacer(Modifier.height(10.dp))
                                    Text(
                                        "Первая загрузка на новом профиле: каталог пришёл на английском, переводим названия и описания. Карточки появятся сами.",
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                } else if (state.deck.isEmpty() && state.deckGenreNames.isNotEmpty()) {
                                    Text("По выбранным жанрам ничего не нашлось", style = MaterialTheme.typography.titleLarge)
                                    Spacer(Modifier.height(10.dp))
                                    Text(
                                        "В каталоге пока нет фильмов и сериалов на русском с жанрами: " +
                                            state.deckGenreNames.joinToString(", ") +
                                            ". Попробуйте снять часть жанров в фильтрах — или подождать, пока каталог обогатится русскими описаниями.",
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                } else {
                                    Text("Карточки закончились", style = MaterialTheme.typography.titleLarge)
                                    Spacer(Modifier.height(10.dp))
                                    Text(
                                        "Можно обновить каталог, изменить ответы в фильтрах или заглянуть на полку.",
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                }
                                // Refresh is offered in every empty state, including while a load
                                // is already running.
                                Spacer(Modifier.height(18.dp))
                                Button(
                                    onClick = { state.refresh() },
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
                                    shape = RoundedCornerShape(18.dp),
                                ) {
                                    Text(
                                        stringResource(R.string.empty_refresh),
                                        fontWeight = FontWeight.SemiBold,
                                        color = ElectroLime,
                                    )
                                }
                                // The button for returning skipped titles only appears when
                                // something was skipped, and the skip count is formatted into its
                                // label.
                                if (state.skipTotal > 0) {
                                    Spacer(Modifier.height(10.dp))
                                    Button(
                                        onClick = { state.returnSkipped() },
                                        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                                        shape = RoundedCornerShape(18.dp),
                                    ) { Text(stringResource(R.string.empty_return_skipped, state.skipTotal), fontWeight = FontWeight.SemiBold) }
                                }
                                Spacer(Modifier.height(10.dp))
                                // When the genre filter alone explains the empty deck, only the
                                // genre-softening route to the quiz screen is offered. In every
                                // other case, resetting filters is offered first and the same quiz
                                // route second.
                                if (state.deck.isEmpty() && state.deckGenreNames.isNotEmpty()) {
                                    OutlinedButton(
                                        onClick = { state.screen = Screen.QUIZ },
                                        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                                        shape = RoundedCornerShape(18.dp),
                                    ) { Text(stringResource(R.string.empty_soften_genres), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
                                } else {
                                    // resetFiltersShowAll is the only action here that clears
                                    // filters directly; the quiz buttons just switch screens.
                                    OutlinedButton(
                                        onClick = { state.resetFiltersShowAll() },
                                        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                                        shape = RoundedCornerShape(18.dp),
                                    ) { Text(stringResource(R.string.empty_reset_filters), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
                                    Spacer(Modifier.height(10.dp))
                                    OutlinedButton(
                                        onClick = { state.screen = Screen.QUIZ },
                                        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                                        shape = RoundedCornerShape(18.dp),
                                    ) { Text(stringResource(R.string.empty_soften_genres), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
                                }
                            }
                        }
                    }
}
