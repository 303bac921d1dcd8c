/*
 * Tests whether a regex matches anywhere in a string, treating null or blank input as no match.
 */
package com.beltaro.common.utility.extension

import app.util.TextUtils
import kotlin.text.Regex

object PatternUtils {
    fun partialMatches(regexStr: String, target: String?): Boolean {
        if(target != null && TextUtils.instance.isNotBlank(target)) {
            val regex = Regex(pattern = regexStr)
            return regex.containsMatchIn(input = target)
        }
        return false
    }
}
