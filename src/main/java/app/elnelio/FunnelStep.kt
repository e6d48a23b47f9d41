package app.elnelio

// One bar of the funnel: a label and its count.
data class FunnelStep(val label: String, val count: Int)
