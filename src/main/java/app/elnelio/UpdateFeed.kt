/*
 * Holds one update offer: its version code and name, APK URL and notes.
 */
package app.elnelio

data class UpdateFeed(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
)
