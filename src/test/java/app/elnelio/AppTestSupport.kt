package app.elnelio

import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as the launcher does (create, start, resume, visible). */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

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
