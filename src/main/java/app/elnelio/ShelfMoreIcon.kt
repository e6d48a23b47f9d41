/*
 * Draws the vertical three-dot options icon, tinted with the palette's primary text colour, with
 * the Russian word for options as its accessibility label.
 */
package app.elnelio

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class ShelfMoreIcon(private val pal: ShelfPalette) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Icon(
            Icons.Filled.MoreVert,
            contentDescription = "Опции",
            tint = pal.textPrimary,
        )
    }
}
