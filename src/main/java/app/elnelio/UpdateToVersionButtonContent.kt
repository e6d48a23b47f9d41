package app.elnelio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.UpdateToVersionButtonContent(pending: UpdateFeed) {
    // Fall back to the numeric version code when no version name is published
    val label = pending.versionName.ifBlank { pending.versionCode.toString() }
    // Held to one line; a long version label is clipped rather than wrapped onto a second.
    Text("Обновить до $label", fontSize = 14.sp, softWrap = false, maxLines = 1)
}
