/*
 * Draws one star of a rating row, labelled with its index. It is tinted amber when the index is at
 * or below the verdict's own rating and grey otherwise.
 */
package app.elnelio

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ShelfItemStarIcon(
    private val index: Int,
    private val verdict: Verdict,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // With myRating 3, the star at index 3 is amber and the star at index 4 is grey.
        Icon(
            Icons.Filled.Star,
            contentDescription = index.toString(),
            modifier = Modifier.size(34.dp),
            // Stars up to the current rating are highlighted.
            tint = if (index <= verdict.myRating) Color(0xFFF59E0B) else Color(0xFFBDBDBD),
        )
    }
}
