/*
 * Reports dark mode when the night bits of the configuration's uiMode equal UI_MODE_NIGHT_YES.
 */
package app.theme

import android.content.Context
import android.content.res.Configuration

val Context.isDarkMode: Boolean
    get() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
