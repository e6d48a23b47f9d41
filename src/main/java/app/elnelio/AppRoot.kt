/*
 * Holds the app's look and its top-level screen frame. ElneLioTheme picks a light or dark Material
 * colour scheme and a matching pair of accents, and applyThemeChrome paints the system bars in
 * that scheme's background. AppRoot reads AppState's Compose state to stack the crash,
 * unknown-sources and update cards above the current screen, and it shows a bottom tab bar. The
 * buttons here change only state.screen or call AppState's update methods, and the recomposition
 * that follows swaps the cards and the screen.
 */
package app.elnelio

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import java.util.Calendar

/** Лаймовый акцент (текст на основной кнопке). */
val ElectroLime = Color(0xFFC6FF00)

/**
 * The dark set uses lighter tones of the same two hues, so they stand out on the dark background.
 */
private val LightAccents = KinoAccents(coral = Color(0xFFE5484D), azure = Color(0xFF1E88E5))
private val DarkAccents = KinoAccents(coral = Color(0xFFFF6B6E), azure = Color(0xFF64B5F6))

/**
 * LightAccents is the fallback for any composable that reads this outside ElneLioTheme's provider.
 */
val LocalKinoAccents: ProvidableCompositionLocal<KinoAccents> = compositionLocalOf { LightAccents }

private val LightScheme = lightColorScheme(
    primary = Color(0xFF4527A0), onPrimary = Color.White,
    secondary = Color(0xFF00897B), background = Color(0xFFF7F5FB), surface = Color(0xFFFFFFFF),
)
private val DarkScheme = darkColorScheme(
    primary = Color(0xFF5E35B1), onPrimary = Color.White,
    secondary = Color(0xFF4DB6AC), background = Color(0xFF121018), surface = Color(0xFF1C1A24),
)

/** Тема приложения: светлая или тёмная схема Material и акценты. */
@Composable
fun ElneLioTheme(dark: Boolean, content: @Composable () -> Unit) {
    // The same flag picks both the scheme and the accents, so the two can never come from
    // different themes.
    MaterialTheme(colorScheme = if (dark) DarkScheme else LightScheme) {
        CompositionLocalProvider(LocalKinoAccents provides if (dark) DarkAccents else LightAccents, content = content)
    }
}

/** Системные панели в цвет фона темы, значки — контрастные ему. */
fun applyThemeChrome(activity: ComponentActivity, dark: Boolean) {
    // The window setters take an ARGB int. The scheme is the one ElneLioTheme uses for this flag,
    // so the bars blend with the screen background.
    val bg = (if (dark) DarkScheme else LightScheme).background.toArgb()
    @Suppress("DEPRECATION")
    activity.window.statusBarColor = bg
    @Suppress("DEPRECATION")
    activity.window.navigationBarColor = bg
    WindowCompat.getInsetsController(activity.window, activity.window.decorView).apply {
        // "Light appearance" means dark icons. On the light theme (dark = false) the icons turn
        // dark so they contrast with the light bars.
        isAppearanceLightStatusBars = !dark
        isAppearanceLightNavigationBars = !dark
    }
}

/**
 * These are the four tabs in bar order. MATCH is added separately as a fifth item that is never
 * marked selected.
 */
private val TABS = listOf(Screen.QUIZ to "Фильтры", Screen.DECK to "Колода", Screen.SHELF to "Полка", Screen.STATS to "Статистика")

/** Корень: карточки краша и обновления, экран [AppState.screen] и панель вкладок. */
@Composable
fun AppRoot(state: AppState) {
    // Back from any screen other than WELCOME returns there. On WELCOME the handler is disabled,
    // so the system handles Back as usual.
    BackHandler(enabled = state.screen != Screen.WELCOME) { state.screen = Screen.WELCOME }
    // Motion settings follow state.energyMode, so a change in energy mode recomposes everything
    // that reads LocalKinoMotion.
    CompositionLocalProvider(LocalKinoMotion provides motionFor(state.energyMode)) {
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            bottomBar = {
                val selected = tabIndexOf(state.screen)
                if (selected != null) NavigationBar {
                    TABS.forEach { (screen, label) ->
                        NavigationBarItem(
                            selected = tabIndexOf(screen) == selected,
                            onClick = { state.screen = screen },
                            icon = {},
                            label = { Text(label) },
                        )
                    }
                    NavigationBarItem(selected = false, onClick = { state.screen = Screen.MATCH }, icon = {}, label = { Text("Вместе") })
                }
            },
        ) { pad ->
            Column(Modifier.padding(pad).fillMaxSize()) {
                // One padding is shared by every banner card so that they line up.
                val cardModifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
                state.lastCrash?.let { Box(cardModifier) { CrashCardContent(state, it) } }
                if (state.unknownSourcesPrompt) Box(cardModifier) { UnknownSourcesCard(state) }
                val feed = state.availableUpdate
                // The offer needs a feed, no dismissal and stage AVAILABLE. Any other stage shows
                // the stage card even after a dismissal. Example: dismissUpdate sets dismissed =
                // true and stage = AVAILABLE, so neither card shows; requestInstallUpdate sets
                // DOWNLOADING, so the stage card shows.
                if (feed != null && !state.updateDismissed && state.updateStage == UpdateInstallStage.AVAILABLE) {
                    Box(cardModifier) { UpdateOfferCard(state, feed) }
                } else if (state.updateStage != UpdateInstallStage.AVAILABLE) {
                    Box(cardModifier) { UpdateStageCard(state.updateStage, state) }
                }
                // MATCH gets its own back button at the top, which leads to WELCOME.
                if (state.screen == Screen.MATCH) {
                    TextButton(onClick = { state.screen = Screen.WELCOME }) { Text("‹ Назад") }
                }
                // weight(1f) gives the screen all the height the cards leave. Changing
                // state.screen animates from the old screen to the new one.
                AnimatedContent(state.screen, Modifier.weight(1f), label = "screen") { screen ->
                    AnimatedScreenContent(screen, state)
                }
            }
        }
    }
}

@Composable
private fun UpdateOfferCard(state: AppState, feed: UpdateFeed) {
    Card(shape = RoundedCornerShape(24.dp)) {
        Column(Modifier.padding(20.dp)) {
            Text("Доступна новая версия", style = MaterialTheme.typography.titleMedium)
            if (feed.notes.isNotBlank()) Text(feed.notes, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // "Later" hides the offer through dismissUpdate. "Update" calls
                // requestInstallUpdate, which moves the stage to DOWNLOADING, so this card gives
                // way to the stage card.
                OutlinedButton(onClick = { state.dismissUpdate() }, modifier = Modifier.weight(1f)) { Text("Позже") }
                Button(onClick = { state.requestInstallUpdate() }, modifier = Modifier.weight(1f)) { UpdateToVersionButtonContent(feed) }
            }
        }
    }
}

/** Полоса загрузки обновления; null — размер неизвестен, полоса бежит без процента. */
@Composable
fun UpdateProgressBar(percent: Int?) {
    // A percent of 0–100 becomes a fraction, for example 45 → 0.45. A null percent gives the
    // running bar with no fill level.
    if (percent == null) LinearProgressIndicator(Modifier.fillMaxWidth())
    else LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
}

/** Первый экран: приветствие по часу устройства и путь к фильтрам или в комнату «Вместе». */
@Composable
fun WelcomeScreen(state: AppState) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The hour (0–23) is read from the device clock at composition time, so the greeting
        // changes only when this screen recomposes.
        Text(greetingForHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)), style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(10.dp))
        Text(
            "Ответьте на пару вопросов — и листайте карточки фильмов и сериалов.",
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        // This path goes to the filter quiz, while the outlined button below goes to the shared
        // MATCH room.
        Button(onClick = { state.screen = Screen.QUIZ }, modifier = Modifier.fillMaxWidth().height(56.dp)) {
            Text("Подобрать фильм", color = ElectroLime)
        }
        Spacer(Modifier.height(10.dp))
        OutlinedButton(onClick = { state.screen = Screen.MATCH }, modifier = Modifier.fillMaxWidth().height(52.dp)) {
            Text("Выбрать вместе")
        }
    }
}
