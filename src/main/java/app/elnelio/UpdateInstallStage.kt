/*
 * Names four stages of an update install, including an error state.
 */
package app.elnelio

enum class UpdateInstallStage {
    AVAILABLE,
    DOWNLOADING,
    INSTALLING,
    ERROR,
}
