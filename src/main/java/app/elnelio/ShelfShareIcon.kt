/*
 * Draws the share icon for the whole list, tinted with the palette's primary text colour; its
 * accessibility label reads "Share list".
 */
package app.elnelio

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class ShelfShareIcon(private val pal: ShelfPalette) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            Icons.Filled.Share,
            contentDescription = "Поделиться списком",
            tint = pal.textPrimary,
        )
    }
}
