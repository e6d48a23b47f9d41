package app.elnelio

// One era step: a label and its year band.
data class EraStep(val label: String, val yearFrom: Int, val yearTo: Int)
