/*
 * Draws the reset label in the accent colour; as a RowScope extension, it can only be called
 * within row content.
 */
package app.elnelio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class ResetButtonText(private val palette: QuizPalette) {
    @Composable
    operator fun RowScope.invoke() {
        Text("Сбросить", color = palette.accent, fontSize = 13.sp)
    }
}
