/*
 * Fixed scale of dp spacing values, from 2 dp up to 42 dp.
 */
package app.elnelio

import androidx.compose.ui.unit.dp

object Spacing {
    val hairline = 2.dp
    val xs = 4.dp
    val s = 6.dp
    val sm = 10.dp
    val m = 16.dp
    val l = 26.dp
    val xl = 42.dp
}
