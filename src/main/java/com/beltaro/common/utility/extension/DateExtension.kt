/*
 * Formats a Date with a SimpleDateFormat pattern, using the device's default locale unless one is
 * passed.
 */
package com.beltaro.common.utility.extension

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Date.formatToString(style: String, locale: Locale = Locale.getDefault()): String {
    return SimpleDateFormat(style,locale).format(this)
}
