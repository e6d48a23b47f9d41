/*
 * Bundles two Compose accent colours, named coral and azure.
 */
package app.elnelio

import androidx.compose.ui.graphics.Color

data class KinoAccents(val coral: Color, val azure: Color)
