/*
 * Shows a cover image from a URL with Coil, decoded at the fixed cover size in RGB_565 and cropped
 * to fill its parent.
 */
package app.elnelio

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Загрузка обложек через Coil.
 * Размер запроса = размер обложки + RGB_565 — меньше памяти, чем полноразмерный ARGB.
 */
internal class CoverImage(private val coverW: Int, private val coverH: Int, private val ctx: Context) {
    @Composable
    operator fun invoke(url: String?) {
        // A null URL draws nothing at all, with no placeholder.
        val u = url ?: return
        // The request is rebuilt only when the URL or cover size changes; ctx is not a key, so the
        // request built first keeps its context.
        val req: ImageRequest = remember(u, coverW, coverH) {
            ImageRequest.Builder(ctx)
                .data(u)
                .size(coverW, coverH)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .crossfade(150)
                .build()
        }
        // Crop fills the bounds and trims edges when the aspect ratios differ.
        AsyncImage(model = req, contentDescription = null, modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop)
    }
}
