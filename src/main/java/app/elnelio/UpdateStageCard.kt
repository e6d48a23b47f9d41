/*
 * Renders a rounded card for one update stage, picking its content from the stage passed in and
 * reading progress and error text from the shared AppState. Only the error branch writes back,
 * through buttons that call dismissUpdate or requestInstallUpdate on that state.
 */
package app.elnelio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun UpdateStageCard(stage: UpdateInstallStage, state: AppState) {
    Card(shape = RoundedCornerShape(24.dp)) {
        Column(Modifier.padding(20.dp)) {
            when (stage) {
                // AVAILABLE draws nothing here, so the card and its 20 dp padding still appear but
                // stay empty.
                UpdateInstallStage.AVAILABLE -> {}
                UpdateInstallStage.DOWNLOADING -> {
                    Text("Скачиваю обновление…", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(14.dp))
                    // The progress value is passed through as is, null included, and the text
                    // below turns it into words.
                    UpdateProgressBar(state.updateProgress)
                    Spacer(Modifier.height(8.dp))
                    // A value such as 42 shows as "42%". Null shows a message saying the server
                    // did not report the file size.
                    Text(
                        state.updateProgress?.let { "$it%" } ?: "Идёт загрузка — размер файла сервер не сообщил",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                UpdateInstallStage.INSTALLING -> {
                    Text("Готово к установке", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Сейчас Android попросит подтвердить установку обновления.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(14.dp))
                    // Passes null, the same value the downloading branch passes when the size is
                    // unknown.
                    UpdateProgressBar(null)
                }
                UpdateInstallStage.ERROR -> {
                    Text("Не удалось обновить", style = MaterialTheme.typography.titleMedium)
                    // The spacer sits inside this check, so a blank error leaves no gap under the
                    // title.
                    if (state.updateError.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            state.updateError,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    // Top alignment keeps both buttons level at the top if one label wraps and
                    // grows taller.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Both buttons take weight 1f, so the row splits evenly, and the 50 dp
                        // minimum still lets a wrapped label grow.
                        OutlinedButton(
                            onClick = { state.dismissUpdate() },
                            modifier = Modifier.weight(1f).defaultMinSize(minHeight = 50.dp),
                        ) { Text("Позже", textAlign = TextAlign.Center) }
                        // Retry calls requestInstallUpdate on the shared state, and the stage that
                        // follows is set there, not in this card.
                        Button(
                            onClick = { state.requestInstallUpdate() },
                            modifier = Modifier.weight(1f).defaultMinSize(minHeight = 50.dp),
                        ) { Text("Повторить", textAlign = TextAlign.Center) }
                    }
                }
            }
        }
    }
}
