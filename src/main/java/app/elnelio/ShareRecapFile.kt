package app.elnelio

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import java.io.File

/** Block run by shareRecap to render the recap card into a file. */
internal fun shareRecapFile(ctx: Context, recap: Recap): suspend CoroutineScope.() -> File = {
    buildRecapCardFile(ctx, recap)
}
