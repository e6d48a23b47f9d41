/*
 * Draws an 18dp close icon for clearing the shelf search, tinted with the palette's secondary text
 * colour, as an object that can be passed wherever a @Composable () -> Unit is taken.
 */
package app.elnelio

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ShelfSearchClearIcon(
    private val pal: ShelfPalette,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(Icons.Default.Close, contentDescription = "Очистить поиск", Modifier.size(18.dp), tint = pal.textSecondary)
    }
}
