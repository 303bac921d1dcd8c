package app.notification

/**
 * State of the telemetry configuration.
 */
data class TelemetryState(
    /** Flag indicating that the telemetry configuration has changed. */
    val changed: Boolean = false
)
