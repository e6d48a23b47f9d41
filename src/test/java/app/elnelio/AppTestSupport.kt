package app.elnelio

import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.coroutines.cancel
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

private val started = mutableListOf<ActivityController<MainActivity>>()

/** Starts MainActivity as the launcher does (create, start, resume, visible), or from [intent]. */
fun startApp(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { started += it }.get()

/**
 * Stops the background work (deck loading, saves, downloads) of the apps that a test started, takes
 * their activities down to destroyed and hands on the state they wrote off the main thread, so none
 * of it (an endless progress animation among them) keeps the next test's Compose busy.
 */
class StopApps : ExternalResource() {
    override fun after() {
        started.forEach { it.get().appState.scope.cancel() }
        started.forEach { it.pause().stop().destroy() }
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
