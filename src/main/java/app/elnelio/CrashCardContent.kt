/*
 * Renders the post-crash notice as a card, with a heading, a request to photograph the screen, a
 * fixed-height scrollable excerpt of the crash text, and an acknowledge button that calls
 * state.onCrashAck(); the only state held here is the excerpt's scroll position.
 */
package app.elnelio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Card shown after a crash: the first lines of the report and a button to acknowledge it.
@Composable
internal fun CrashCardContent(
    state: AppState,
    crash: String
) {
    Card(
        shape = RoundedCornerShape(24.dp)
    ) {
        Column(Modifier.padding(20.dp)) {
            Text("В прошлый раз приложение закрылось с ошибкой", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Text("Если вылеты повторятся, пришлите, пожалуйста, фото этого экрана — текст ниже поможет исправить.", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(10.dp))

            // Height is fixed at 260dp, so a long excerpt scrolls inside the box instead of
            // stretching the card; background comes before padding so the tinted rounded area
            // includes the 12dp inset.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(260.dp)
                    .verticalScroll(rememberScrollState())
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant,
                        RoundedCornerShape(12.dp)
                    )
                    .padding(12.dp)
            ) {
                // lines() splits on any line break and take(15) keeps at most 15, so a 40-line
                // report shows its first 15 lines and an empty crash string renders as empty text.
                Text(
                    crash.lines().take(15).joinToString("\n"),
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Spacer(Modifier.height(12.dp))

            // defaultMinSize keeps the button at least 54dp tall while still letting it grow if
            // the label needs more room.
            Button(
                onClick = { state.onCrashAck() },
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 54.dp),
                shape = RoundedCornerShape(16.dp)
            ) { Text("Понятно") }
        }
    }
}
