/*
 * Shows a card telling the user that updates cannot be installed until the system setting for
 * installing unknown apps is turned on for this app, with two buttons that act only through
 * AppState. The card keeps no state of its own. Closing it calls setUnknownSourcesPrompt(false),
 * and the other button calls onOpenUnknownSources on AppState.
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
import androidx.compose.ui.unit.dp

@Composable
internal fun UnknownSourcesCard(state: AppState) {
    Card(shape = RoundedCornerShape(24.dp)) {
        Column(Modifier.padding(20.dp)) {
            Text("Нужно разрешение на установку", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Text(
                "Android не разрешает этому приложению устанавливать обновления, пока вы не включите «Установка неизвестных приложений» для КиноСвайпа в настройках системы. После этого вернитесь и повторите обновление.",
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(14.dp))
            // Both buttons have weight 1f, so they split the row width evenly. The 50dp minimum
            // height and top alignment keep them level when a label wraps.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Dismissing only clears the prompt flag in AppState and opens nothing.
                OutlinedButton(onClick = { state.setUnknownSourcesPrompt(false) }, modifier = Modifier.weight(1f).defaultMinSize(minHeight = 50.dp)) { Text("Закрыть") }
                Button(onClick = { state.onOpenUnknownSources() }, modifier = Modifier.weight(1f).defaultMinSize(minHeight = 50.dp)) { Text("Открыть настройки") }
            }
        }
    }
}
