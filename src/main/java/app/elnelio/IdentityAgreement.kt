package app.elnelio

// Identity verdict when comparing two sources; UNKNOWN is kept apart from SAME and DIFFERENT.
enum class IdentityAgreement { SAME, DIFFERENT, UNKNOWN }
