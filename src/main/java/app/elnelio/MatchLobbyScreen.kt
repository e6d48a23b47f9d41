/*
 * Runs the "Вместе" screen, where two devices share a room: one creates it and the other joins
 * with a four-digit code. MatchLobbyScreen holds the current MatchSession and shows the lobby
 * while it is null. open() builds the session over a Paho transport, and the host publishes its
 * deck before connecting. Session callbacks come from other threads and only bump a counter on the
 * main thread, which makes MatchRoom redraw from the session's fields. Verdicts go out through
 * matchRoomVerdict, which moves the room to the next card.
 */
package app.elnelio

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.random.Random

/** Подпись вердикта в строке «Вы: … / Партнёр: …». */
fun verdictWord(kind: VerdictKind): String = when (kind) {
    VerdictKind.WANT -> "хочу"
    VerdictKind.WATCHED -> "посмотрели"
    VerdictKind.SKIP -> "пока рано"
}

/** Вердикт по карточке комнаты уходит партнёру через [MatchSession.swipe]; комната листает дальше. */
@Suppress("UNUSED_PARAMETER")
internal fun matchRoomVerdict(
    session: MatchSession, state: AppState, roomIndex: MutableState<Int>, card: MatchDeckCard, kind: VerdictKind,
) {
    // The verdict is sent before the index moves. Once the index passes the end of the deck,
    // getOrNull in MatchRoom returns null and the room shows that the cards have run out.
    session.swipe(card.id, kind)
    roomIndex.value += 1
}

/** Id устройства для комнат: создаётся один раз и хранится в [Prefs.matchDeviceId]. */
private fun matchDeviceId(state: AppState): String = state.prefs.matchDeviceId.ifEmpty {
    // This runs only while the stored id is empty. It saves the new id into Prefs, so later calls
    // return the stored value instead of generating another one.
    newMatchDeviceId(Random.Default).also { state.updatePrefs(state.prefs.copy(matchDeviceId = it)) }
}

/** Экран «Вместе»: лобби (создать комнату или войти по коду), затем комната на двоих. */
@Composable
fun MatchLobbyScreen(state: AppState) {
    val cs = MaterialTheme.colorScheme
    // The first argument is true when the background luminance is below 0.5. The other colours
    // come straight from the Material colour scheme.
    val palette = QuizPalette(
        cs.background.luminance() < 0.5f, cs.background, cs.surfaceVariant, cs.outlineVariant,
        cs.primary, cs.onPrimary, cs.onSurface, cs.onSurfaceVariant, cs.surfaceVariant,
    )
    // onChange приходит с потоков Paho: счётчик поднимается на главном потоке и перерисовывает комнату.
    val tick = remember { mutableIntStateOf(0) }
    // The Handler is remembered, so every callback posts to the same main-thread queue.
    val main = remember { Handler(Looper.getMainLooper()) }
    var session by remember { mutableStateOf<MatchSession?>(null) }
    fun open(code: String, host: Boolean) {
        val id = matchDeviceId(state)
        // The client id includes the device id and a role suffix. For id "abc", a host gets
        // "elnelio-abc-h" and a guest gets "elnelio-abc-g".
        val s = MatchSession(code, host, id, PahoMatchTransport("elnelio-$id-${if (host) "h" else "g"}")) {
            main.post { tick.intValue++ }
        }
        // Publishing before connect() means the deck is already set when the connection comes up.
        if (host) s.publishDeck(matchDeckSnapshot(state.deck))
        s.connect()
        // Setting session switches the Column below from the lobby to the room.
        session = s
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A local copy lets Kotlin smart-cast the delegated state to non-null.
        val s = session
        if (s == null) {
            Text("Выбрать вместе", style = MaterialTheme.typography.headlineSmall)
            Text(MATCH_PRIVACY_NOTE, color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
            Text(matchFiltersSummary(state.prefs), color = palette.textSecondary)
            Button(
                onClick = { open(matchRoomCode(System.nanoTime()), true) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Создать комнату") }
            // The field is keyed on the prefill code, so a new prefill replaces whatever was
            // typed.
            var code by remember(state.matchPrefillCode) { mutableStateOf(state.matchPrefillCode ?: "") }
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                label = { Text("Код комнаты") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The join button only works when parseGuestCode gives exactly four characters.
            val digits = parseGuestCode(code)
            OutlinedButton(
                onClick = { open(digits, false) },
                enabled = digits.length == 4,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Войти") }
        } else {
            // leave() runs when the room branch leaves composition, for example after onLeave sets
            // session to null, or when a different session replaces this one.
            DisposableEffect(s) { onDispose { s.leave() } }
            // Reading tick.intValue here makes every posted increment recompose the room.
            MatchRoom(s, state, palette, tick.intValue) { session = null }
        }
    }
}

@Composable
private fun MatchRoom(session: MatchSession, state: AppState, palette: QuizPalette, tick: Int, onLeave: () -> Unit) {
    val context = LocalContext.current
    Text("Код комнаты: ${matchCodeDisplay(session.codeDigits)}", style = MaterialTheme.typography.titleLarge)
    if (session.isHost) {
        MatchCodePicture(session.codeDigits)
        OutlinedButton(onClick = {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, matchShareText(session.codeDigits))
            context.startActivity(Intent.createChooser(send, "Пригласить"))
        }) { Text("Поделиться кодом") }
    }
    Text(
        when (session.status) {
            MatchConnStatus.IDLE -> "Не подключено"
            MatchConnStatus.CONNECTING -> "Подключение…"
            MatchConnStatus.ONLINE -> "В сети"
            MatchConnStatus.OFFLINE -> "Нет связи, переподключаемся…"
        },
        color = palette.textSecondary,
    )
    Text(
        when {
            // partnerIn is checked first, so "Партнёр вышел" shows only while the partner is not
            // marked as present.
            session.partnerIn -> "Партнёр в комнате"
            session.partnerLeft -> "Партнёр вышел"
            else -> "Ждём партнёра…"
        },
        color = palette.textSecondary,
    )
    val match = session.lastMatch
    // Совпадение (оба «хочу») ложится на полку.
    LaunchedEffect(match?.id) { match?.let { state.recordVerdict(matchCardToTitleItem(it), VerdictKind.WANT) } }
    if (match != null) {
        Card(shape = RoundedCornerShape(20.dp)) {
            Column(Modifier.padding(16.dp)) {
                Text("Совпадение! Вы оба хотите: ${match.title}", style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = { session.dismissMatch() }) { Text("Отлично") }
            }
        }
    }
    val dice = session.dice
    if (dice != null) {
        // Both values are keyed on the dice object, so a new roll starts the animation again from
        // the first step.
        var face by remember(dice) { mutableIntStateOf(dice.face) }
        var rolling by remember(dice) { mutableStateOf(true) }
        LaunchedEffect(dice) {
            // Each step shows a random face from 1 to 6, since the upper bound of nextInt is
            // exclusive. It then waits that step's delay from diceRollDelays.
            for (d in diceRollDelays()) { face = Random.nextInt(1, 7); delay(d) }
            face = dice.face
            // The winner's title appears only after the face settles on the real value.
            rolling = false
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Canvas(Modifier.size(72.dp)) {
                drawRoundRect(palette.accent, cornerRadius = CornerRadius(14.dp.toPx()))
                // diePips gives fractions of the canvas size. The pip radius is 9% of the shorter
                // side, about 6.5 dp on this 72 dp die.
                diePips(face).forEach { (x, y) ->
                    drawCircle(palette.onAccent, size.minDimension * 0.09f, Offset(x * size.width, y * size.height))
                }
            }
            if (!rolling) Column {
                Text("Кубик выбрал: ${session.diceWinner?.title ?: "—"}", style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = { session.dismissDice() }) { Text("Закрыть") }
            }
        }
    }
    // The index is remembered per session, so a new room starts again at card 0.
    val roomIndex = remember(session) { mutableStateOf(0) }
    val card = session.deck.getOrNull(roomIndex.value)
    when {
        // key(tick): the session's verdict maps change in place, so the card is rebuilt on each change.
        card != null -> key(tick) { MatchRoomCardContent(card, palette, session, state, roomIndex) }
        // An empty deck reads differently by role: the host has nothing to share, while the guest
        // is still waiting for the host's deck.
        session.deck.isEmpty() -> Text(if (session.isHost) "Колода пуста" else "Ждём колоду от партнёра…")
        else -> Text("Карточки кончились")
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Rolling needs at least one card in the deck.
        Button(onClick = { session.rollDice(Random.Default) }, enabled = session.deck.isNotEmpty()) {
            Text("Бросить кубик")
        }
        OutlinedButton(onClick = onLeave) { Text("Выйти из комнаты") }
    }
}

/** Картинка кода комнаты: сетка 21×21 из [matchQrModules]. */
@Composable
private fun MatchCodePicture(digits: String) {
    val modules = remember(digits) { matchQrModules(digits) }
    Canvas(Modifier.size(168.dp).background(Color.White).padding(8.dp)) {
        // padding comes before the Canvas draws, so cells fill the inner 152 dp square inside a
        // white 8 dp margin. With 21 modules a side, each cell is about 7.2 dp.
        val cell = size.width / MATCH_QR_SIZE
        for (i in modules.indices) if (modules[i]) {
            // Modules are stored row by row. With a size of 21, index 23 is column 2 of row 1.
            drawRect(Color.Black, Offset(i % MATCH_QR_SIZE * cell, i / MATCH_QR_SIZE * cell), Size(cell, cell))
        }
    }
}
