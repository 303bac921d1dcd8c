package app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Dates as text for reports.
 */
object DateFormatter {

    /**
     * The current time in UTC as ISO-8601, e.g. "2024-05-01T13:45:00Z".
     */
    fun getUtcTime(): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }
}
