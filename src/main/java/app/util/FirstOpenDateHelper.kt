package app.util

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Remembers the day the app was first opened, to tell returning users from new ones.
 */
object FirstOpenDateHelper {
    private const val PREFS_NAME = "first_open_date"
    private const val KEY_FIRST_OPEN_DATE = "first_open_date"

    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * Stores today's date, only when no date is stored yet.
     */
    fun recordFirstOpenDate(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs.contains(KEY_FIRST_OPEN_DATE)) {
            prefs.edit().putString(KEY_FIRST_OPEN_DATE, today()).apply()
        }
    }

    /**
     * True when a first-open date is stored and lies before today.
     */
    fun hasPassedFirstOpenDate(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val firstOpenDate = prefs.getString(KEY_FIRST_OPEN_DATE, null) ?: return false
        // ISO dates compare correctly as text.
        return firstOpenDate < today()
    }
}
