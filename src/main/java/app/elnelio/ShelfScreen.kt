package app.elnelio

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal const val WEEKEND_TAG = "на выходные"

private val SHELF_TABS = listOf(VerdictKind.WANT to "Хочу", VerdictKind.WATCHED to "Смотрел(а)")

private val SHELF_SORTS = listOf(
    ShelfSortMode.NEW to "Новые", ShelfSortMode.OLD to "Старые", ShelfSortMode.RATING to "Рейтинг",
    ShelfSortMode.MYRATING to "Моя оценка", ShelfSortMode.YEAR to "Год", ShelfSortMode.AZ to "А–Я",
)

/** Отправка текста через системный выбор приложения (ACTION_SEND). */
internal fun shareText(ctx: Context, subject: String, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text)
    ctx.startActivity(Intent.createChooser(send, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

internal fun shareTitle(ctx: Context, item: TitleItem) = ShareTitleAction(ctx, item)()

@Composable
private fun shelfPalette(): ShelfPalette = MaterialTheme.colorScheme.let { c ->
    ShelfPalette(
        c.background.luminance() < 0.5f, c.background, c.surfaceVariant, c.outlineVariant, c.primary,
        c.onPrimary, c.onBackground, c.onSurfaceVariant, c.surfaceContainerHighest,
    )
}

@Composable
internal fun ShelfMiniChip(label: String, on: Boolean, pal: ShelfPalette, onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    Text(
        label, color = if (on) pal.onAccent else pal.textPrimary, fontSize = 13.sp,
        modifier = Modifier.padding(end = 6.dp, bottom = 6.dp).clip(shape).background(if (on) pal.accent else pal.card)
            .border(1.dp, if (on) pal.accent else pal.border, shape).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** Карточка полки: обложка с рейтингом и меню, название и мета-строка; нажатие выбирает тайтл. */
@Composable
internal fun ShelfPosterCard(
    item: TitleItem, verdict: Verdict, pal: ShelfPalette, menuOpen: Boolean,
    onSelect: () -> Unit, onMenuOpen: () -> Unit, onMenuClose: () -> Unit, onTagToggle: (String) -> Unit,
    onWatch: () -> Unit, onShare: () -> Unit, onTransfer: (VerdictKind) -> Unit, onRemove: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    Column(Modifier.clip(shape).background(pal.card).border(1.dp, pal.border, shape).clickable(onClick = onSelect)) {
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).background(pal.track)) {
            CoverImage(300, 450, LocalContext.current)(item.poster)
            shelfRatingBadge(item.rating)?.let {
                Text(
                    it, color = Color.White, fontSize = 11.sp,
                    modifier = Modifier.align(Alignment.TopStart).padding(6.dp)
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
            Box(Modifier.align(Alignment.TopEnd).padding(4.dp).background(pal.card.copy(alpha = 0.8f), CircleShape)) {
                IconButton(onClick = onMenuOpen, modifier = Modifier.size(36.dp)) { ShelfMoreIcon(pal)() }
                DropdownMenu(expanded = menuOpen, onDismissRequest = onMenuClose) {
                    ShelfPosterMenu(
                        verdict, rememberUpdatedState(onMenuClose), rememberUpdatedState(onTransfer),
                        rememberUpdatedState(onShare), rememberUpdatedState(onRemove),
                    )(this)
                    if (verdict.kind == VerdictKind.WANT) {
                        DropdownMenuItem(
                            text = { Text(if (WEEKEND_TAG in item.tags) "Снять «на выходные»" else "Отметить «на выходные»") },
                            onClick = { onMenuClose(); onTagToggle(WEEKEND_TAG) },
                        )
                    } else {
                        DropdownMenuItem(text = { Text("Посмотрел(а) ещё раз") }, onClick = { onMenuClose(); onWatch() })
                    }
                }
            }
        }
        Text(
            item.title, color = pal.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 2,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 8.dp, end = 8.dp, top = 6.dp),
        )
        Text(
            shelfMetaLine(item, verdict),
            color = pal.textSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 8.dp, end = 8.dp, top = 2.dp, bottom = 8.dp),
        )
    }
}

/** Полка: списки «Хочу» и «Смотрел(а)» с чипами, поиском, сортировкой, оценками, рулеткой и сбросом. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ShelfScreen(state: AppState) {
    val pal = shelfPalette()
    val ctx = LocalContext.current
    val tab = remember { mutableStateOf(VerdictKind.WANT) }
    val chip = remember { mutableStateOf(ShelfChip.ALL) }
    var query by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf(ShelfSortMode.NEW) }
    val menuForId = remember { mutableStateOf<String?>(null) }
    val selectedId = remember { mutableStateOf<String?>(null) }
    val showReset = remember { mutableStateOf(false) }
    var rollKey by remember { mutableIntStateOf(0) } // 0 — рулетка закрыта
    val entries = remember(state.verdicts, state.shelfItems) { shelfEntries(state.verdicts, state.shelfItems) }
    val snap by produceState(emptyList<Pair<TitleItem, Verdict>>() to emptyList<TitleItem>(), entries, tab.value, chip.value, query, sort) {
        value = filterShelfSnapshot(entries, tab.value, chip.value, query, sort)
    }
    val grid = rememberLazyGridState()
    LaunchedEffect(grid) { snapshotFlow { grid.isScrollInProgress }.collect { state.scrollMotion = it } }
    DisposableEffect(state) { onDispose { state.scrollMotion = false } }
    // Обогащение из TMDB: только imdb-id, ещё не опробованные и с пробелами в данных.
    LaunchedEffect(state.prefs.tmdbKey) {
        val key = state.prefs.tmdbKey
        val cands = state.shelfItems.values.filter {
            it.id.startsWith("tt") && it.id !in state.enrichTried &&
                (it.tmdbId == 0 || it.origLang.isBlank() || !it.title.hasCyrillic() || !it.overview.hasCyrillic())
        }
        if (key.isBlank() || cands.isEmpty()) return@LaunchedEffect
        val out = withContext(Dispatchers.IO) { enrichShelfFromTmdb(cands, key) }
        state.enrichOverlay = state.enrichOverlay + out.gained
        state.enrichTried = state.enrichTried + cands.map { it.id }
        state.enrichStamp = System.currentTimeMillis()
        state.saveEnrich()
        state.updateShelfItems(
            state.shelfItems.mapValues { (id, t) ->
                val (ruT, ruO) = out.gained[id] ?: ("" to "")
                t.copy(
                    title = ruT.ifBlank { t.title }, overview = ruO.ifBlank { t.overview },
                    tmdbId = out.tmdbIds[id] ?: t.tmdbId, origLang = out.origLangs[id] ?: t.origLang,
                )
            },
        )
        out.animatedFound.forEach { state.transfer(it, VerdictKind.SKIP) }
    }

    Column(Modifier.fillMaxSize().background(pal.bg).padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Моя полка", Modifier.weight(1f), color = pal.textPrimary,
                style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
            )
            if (tab.value == VerdictKind.WANT) TextButton(onClick = { rollKey++ }) { Text("🎲 Рулетка") }
            IconButton(onClick = {
                val label = if (tab.value == VerdictKind.WANT) "Хочу посмотреть" else "Смотрел(а)"
                val list = shelfFilter(entries, tab.value, ShelfChip.ALL, "", ShelfSortMode.NEW)
                shareText(ctx, label, list.joinToString("\n", "$label:\n") { (t, _) -> "• " + t.title + if (t.year > 0) " (${t.year})" else "" })
            }) { ShelfShareIcon(pal)() }
            IconButton(onClick = { showReset.value = true }) {
                Icon(Icons.Filled.Delete, contentDescription = "Сбросить полку", tint = pal.textSecondary)
            }
        }
        TabRow(
            selectedTabIndex = SHELF_TABS.indexOfFirst { it.first == tab.value },
            containerColor = pal.bg, contentColor = pal.accent,
        ) {
            SHELF_TABS.forEach { (kind, label) ->
                Tab(
                    selected = tab.value == kind, onClick = { tab.value = kind },
                    text = { Text("$label · ${shelfCount(entries, kind)}") },
                )
            }
        }
        FlowRow(Modifier.padding(top = 10.dp)) { ShelfChipRow(pal, chip)(this) }
        OutlinedTextField(
            value = query, onValueChange = { query = it }, singleLine = true,
            placeholder = { Text("Поиск по названию или жанру") },
            trailingIcon = if (query.isEmpty()) null else {
                { IconButton(onClick = { query = "" }) { ShelfSearchClearIcon(pal)() } }
            },
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        )
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            SHELF_SORTS.forEach { (mode, label) -> ShelfMiniChip(label, sort == mode, pal) { sort = mode } }
        }
        val shown = snap.first
        if (shown.isEmpty()) {
            Text(
                if (shelfCount(entries, tab.value) == 0) "Пока пусто: свайпайте карточки в колоде" else "Ничего не найдено",
                color = pal.textSecondary, modifier = Modifier.padding(vertical = 24.dp),
            )
        } else {
            val titles = shown.map { it.first }
            val posterItem = ShelfScreenPosterItem(shown, pal, state, ctx, menuForId, selectedId)
            LazyVerticalGrid(
                GridCells.Adaptive(140.dp), Modifier.fillMaxSize(), grid, PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(
                    shown.size, key = { titles[it].id }, span = { GridItemSpan(1) },
                    contentType = { titles[it].type },
                ) { posterItem(this, it) }
            }
        }
    }

    // Выбранный тайтл: личная оценка звёздами 1–5.
    entries.firstOrNull { it.first.id == selectedId.value }?.let { (item, verdict) ->
        Dialog(onDismissRequest = { selectedId.value = null }) {
            Card {
                Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(item.title, style = MaterialTheme.typography.titleMedium)
                    Text(shelfMetaLine(item, verdict), style = MaterialTheme.typography.bodySmall)
                    Row(Modifier.padding(vertical = 8.dp)) {
                        (1..5).forEach { i ->
                            IconButton(onClick = { state.setMyRating(item.id, i) }) { ShelfItemStarIcon(i, verdict)() }
                        }
                    }
                    TextButton(onClick = { selectedId.value = null }) { Text("Готово") }
                }
            }
        }
    }

    if (showReset.value) {
        Dialog(onDismissRequest = { showReset.value = false }) { Card { ShelfResetDialogContent(state, showReset)(this) } }
    }

    // Рулетка по списку «Хочу» (с чипом и поиском): кубик катится по diceRollDelays, затем называет тайтл.
    if (rollKey > 0) {
        val wantTitles = snap.second
        Dialog(onDismissRequest = { rollKey = 0 }) {
            Card {
                Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    var face by remember { mutableIntStateOf(1) }
                    var winner by remember { mutableStateOf<TitleItem?>(null) }
                    var rolling by remember { mutableStateOf(true) }
                    LaunchedEffect(rollKey) {
                        rolling = true
                        winner = null
                        for (d in diceRollDelays()) {
                            face = Random.nextInt(1, 7)
                            delay(d)
                        }
                        winner = rouletteWinner(wantTitles, Random)
                        rolling = false
                    }
                    Text("Рулетка", style = MaterialTheme.typography.titleMedium)
                    Canvas(Modifier.padding(16.dp).size(72.dp).semantics { contentDescription = "Кубик: $face" }) {
                        drawRoundRect(pal.accent, cornerRadius = CornerRadius(16.dp.toPx()))
                        diePips(face).forEach { (x, y) ->
                            drawCircle(pal.onAccent, size.minDimension * 0.09f, Offset(x * size.width, y * size.height))
                        }
                    }
                    Text(
                        when {
                            rolling -> "Бросаем…"
                            winner == null -> "В списке «Хочу» пусто"
                            else -> "Выпало: ${winner?.title}"
                        },
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Row {
                        TextButton(onClick = { rollKey++ }, enabled = !rolling) { Text("Ещё раз") }
                        TextButton(onClick = { rollKey = 0 }) { Text("Закрыть") }
                    }
                }
            }
        }
    }
}
