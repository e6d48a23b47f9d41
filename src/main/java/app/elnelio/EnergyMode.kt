package app.elnelio

// How much source-probing work opening a card is allowed to do.
enum class EnergyMode {
    /**
     * Ordinals and compareTo follow this order, so FULL ranks below SAVER.
     */
    FULL,
    BALANCED,
    SAVER
}
