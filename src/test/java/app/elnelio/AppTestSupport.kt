package app.elnelio

import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.coroutines.cancel
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

private val started = mutableListOf<MainActivity>()

/** Starts MainActivity as the launcher does (create, start, resume, visible), or from [intent]. */
fun startApp(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { started += it }

/**
 * Stops the background work (deck loading, saves, downloads) of the apps that a test started, and
 * hands on the state they wrote off the main thread, so none of it keeps the next test's Compose busy.
 */
class StopApps : ExternalResource() {
    override fun after() {
        started.forEach { it.appState.scope.cancel() }
        started.clear()
        Thread.sleep(300)
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Runs the main looper until [done] holds; work on Dispatchers.IO and the stand-ins goes on meanwhile. */
fun waitFor(seconds: Int = 20, done: () -> Boolean) {
    val until = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < until) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** The next activity that [activity] started with [action], skipping others (the notification permission request). */
fun startedWith(activity: android.app.Activity, action: String): android.content.Intent {
    var found: android.content.Intent? = null
    waitFor { generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == action }?.also { found = it } != null }
    return found!!
}
