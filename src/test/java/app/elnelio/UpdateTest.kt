/*
 * Exercises the in-app update flow on Robolectric. Each test starts the app, waits until the feed
 * check sets availableUpdate, and then drives the offer, the download, the installer session and
 * the status handling. The status helper answers for the installer by broadcasting the app's
 * install-status action with a PackageInstaller code and an optional message. The tests cover a
 * successful install, a failure and its retry, the missing unknown-sources permission, the
 * notification posted on pause, and which feeds count as newer.
 */
package app.elnelio

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The stand-in's feed offers versionCode 2 ("1.1"); the manifest installs versionCode 1. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val stopApps = StopApps()

    /**
     * setPackage limits the broadcast to the app itself; message stays null for codes that need no
     * text.
     */
    private fun status(app: MainActivity, code: Int, message: String? = null) {
        app.sendBroadcast(
            Intent("app.elnelio.action.UPDATE_INSTALL_STATUS").setPackage(app.packageName)
                .putExtra(PackageInstaller.EXTRA_STATUS, code).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message),
        )
        waitFor { true }
    }

    @Test
    fun newerFeedIsOfferedDownloadedAndCommittedToTheInstaller() {
        val app = startApp()
        // Allowing package installs before the offer makes the tap take the download path instead
        // of the settings card.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        waitFor { app.appState.availableUpdate != null }
        compose.onNodeWithText("Обновить до 1.1").performClick()
        // A created installer session shows the download finished; the APK must be in the cache
        // under a fixed name, with progress at 100.
        waitFor { app.packageManager.packageInstaller.allSessions.isNotEmpty() }
        val apk = File(app.cacheDir, "ElneLio-update.apk")
        assertTrue(apk.length() > 0)
        assertEquals(100, app.appState.updateProgress)
        // The installer's answer is the host's part (Robolectric's own commit answer carries no
        // status, which the app reads as a failure): a SUCCESS status ends the offer, drops the file.
        status(app, PackageInstaller.STATUS_SUCCESS)
        assertFalse(apk.exists())
        assertNull(app.appState.availableUpdate)
    }

    @Test
    fun aFailedInstallShowsTheErrorCardWhoseRetryDownloadsAgain() {
        val app = startApp()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        waitFor { app.appState.availableUpdate != null }
        app.appState.requestInstallUpdate()
        waitFor { app.packageManager.packageInstaller.allSessions.isNotEmpty() }
        // A failure status with a message puts that message on the error card; retry downloads
        // again and opens a second session.
        status(app, PackageInstaller.STATUS_FAILURE, "Нет места")
        compose.onNodeWithText("Нет места").assertExists()
        compose.onNodeWithText("Повторить").performClick()
        waitFor { app.packageManager.packageInstaller.allSessions.size == 2 }
        // An aborted status maps to the fixed cancelled text rather than to any message.
        status(app, PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals("Установка отменена.", app.appState.updateError)
    }

    @Test
    fun withoutTheInstallPermissionTheUnknownSourcesCardOpensSettings() {
        val app = startApp()
        // Without the permission, the update button shows the unknown-sources card instead of
        // downloading.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        waitFor { app.appState.availableUpdate != null }
        compose.onNodeWithText("Обновить до 1.1").performClick()
        compose.onNodeWithText("Открыть настройки").performClick()
        // Opening settings must fire the manage-unknown-sources intent, close the prompt and leave
        // the stage at AVAILABLE.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        assertFalse(app.appState.unknownSourcesPrompt)
        assertEquals(UpdateInstallStage.AVAILABLE, app.appState.updateStage)
    }

    @Test
    fun leavingWithAnOfferPendingPostsTheNotification() {
        val app = startApp()
        // Notifications are allowed first; pausing the activity while an offer is pending must
        // post exactly one.
        shadowOf(app.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        waitFor { app.appState.availableUpdate != null }
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(app)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(1, shadowOf(nm).allNotifications.size)
    }

    @Test
    fun onlyANewerWellFormedFeedIsOffered() {
        val state = startApp().appState
        waitFor { state.loaded && !state.updateChecking && state.availableUpdate != null }
        // With installed version 2, the feed's version 2 is no longer newer, so a forced check
        // offers nothing.
        state.installedVersionCode = 2
        state.checkForUpdate(force = true)
        waitFor { !state.updateChecking }
        assertNull(state.availableUpdate)
        // A missing feed offers nothing and opens the rate limit again in about 30 s.
        state.installedVersionCode = 1
        state.setFeedUrl("https://updates.example/feed/missing.json")
        state.checkForUpdate(force = true)
        waitFor { !state.updateChecking }
        assertNull(state.availableUpdate)
        // The window runs 5 minutes from updateLastCheckMs; a remaining wait within 1..30000 ms
        // shows that the failed fetch moved the stamp back by about four and a half minutes.
        val wait = state.prefs.updateLastCheckMs + 5 * 60_000L - System.currentTimeMillis()
        assertTrue(wait in 1..30_000L)
    }
}
