/*
 * Renders the update-check button's label, swapping in progress text while state.updateChecking is
 * true.
 */
package app.elnelio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.CheckUpdateButtonContent(state: AppState) {
    // With wrapping off and one line allowed, the label stays on a single row inside the button.
    Text(
        if (state.updateChecking) "Проверяем…" else "Проверить сейчас",
        fontSize = 14.sp,
        softWrap = false,
        maxLines = 1
    )
}
