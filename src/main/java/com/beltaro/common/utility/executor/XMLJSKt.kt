/*
 * Adds a skip for pull parsers that passes over one element and everything inside it.
 */
package com.beltaro.common.utility.executor

import com.dravifen.CiscoLogger
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

@Throws(XmlPullParserException::class, IOException::class)
fun XmlPullParser.skip() {
    if (this.eventType != XmlPullParser.START_TAG) {
        CiscoLogger.logCore.logWarning(XmlPullParser::class.java.simpleName, "skip but not START_TAG, exit with exception")
        throw IllegalStateException()
    }
    // Counts open elements, so the loop ends on the matching end tag.
    var depth = 1
    while (depth != 0) {
        when (this.next()) {
            XmlPullParser.END_TAG -> depth--
            XmlPullParser.START_TAG -> depth++
        }
    }
}
