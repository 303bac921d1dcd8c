/*
 * Declares the query surface that XMLJS implements: lookups that take a path of tag names and
 * return JSON text or plain strings, and checks on the document's status block. The @Throws
 * markers declare parser exceptions for Java callers.
 */
package com.beltaro.common.utility.executor

import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

interface XMLJSExports {
    @Throws(IOException::class, XmlPullParserException::class)
    fun getElementFlatDictionary(nodes: List<String>): String

    @Throws(IOException::class, XmlPullParserException::class)
    fun getElementFlatDictionaryArray(nodes: List<String>): String

    @Throws(IOException::class, XmlPullParserException::class)
    fun getElementMultiArrayFlatDicArray(nodes: List<String>): String

    fun getElementValue(nodes: List<String>): String

    @Throws(IOException::class, XmlPullParserException::class)
    fun getFilteredElementFlatDictionaryArray(
        nodes: List<String>,
        filterTagNames: List<String>
    ): String

    @Throws(IOException::class, XmlPullParserException::class)
    fun getFilteredElementMultiArrayFlatDicArray(
        nodes: List<String>,
        filterTagNames: List<String>
    ): String

    /**
     * In XMLJS these two return "" when the status element is absent.
     */
    fun getStatusCode(): String
    fun getStatusString(): String
    fun isBadXML(): Boolean
    fun isInvalidToken(): Boolean
    fun isPwdExceedLifeTime(): Boolean
    fun isPwdWillExpire(): Boolean
    fun isRequestWellDone(): Boolean
}
