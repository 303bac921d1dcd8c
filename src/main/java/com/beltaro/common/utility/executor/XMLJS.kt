/*
 * Holds one XML string and answers queries on it by walking a single reusable pull parser,
 * returning plain text or JSON built with the shared Gson instance. Each public query first
 * rewinds the parser onto the stored string. It then advances through the path's tag names in
 * document order, matching each name at any depth after the previous match, and reads from the
 * last one. The flat readers turn a section's leaf children into a name-to-text map, the
 * multi-array readers can also turn element-holding children into lists of maps, and the array
 * forms collect a run of same-named sibling sections. Because every query moves the same parser,
 * calls on one instance must not overlap.
 */
package com.beltaro.common.utility.executor

import com.beltaro.common.utility.json.GsonUtils
import com.dravifen.CiscoLogger
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException
import java.io.StringReader

class XMLJS(xml: String = "") : XMLJSExports {

    companion object {
        val TAG: String = XMLJS::class.java.simpleName
    }

    /**
     * Namespace processing is on, so getName gives local names and path entries match tags without
     * their prefix.
     */
    private var xmlParser = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }.newPullParser()

    /**
     * Assigning this property directly stores the text as given; only the constructor and
     * createWithXml run preprocessXML first.
     */
    var xml: String = preprocessXML(xml)

    /**
     * Expects the parser on a section's start tag and returns its leaf children as name-to-text,
     * leaving the parser on the section's end tag; a repeated child name keeps the last text.
     * Example: <Item><A>1</A><B> </B><C>2</C></Item> gives {A=1, C=2}.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun getElementFlatDicWith(sectionTagName: String, filterTagNames: List<String> = listOf()): Map<String, String> {
        val dic = mutableMapOf<String, String>()
        var next = xmlParser.next()
        // Stops at the first end tag this loop's own step reaches, normally the section's close
        // because nextText() consumes each child's end tag; a child start tag carrying the
        // section's name also stops it.
        while (next != XmlPullParser.END_TAG && xmlParser.name != sectionTagName) {
            if (next == XmlPullParser.START_TAG) {
                val depth = xmlParser.depth
                try {
                    if (filterTagNames.contains(xmlParser.name)) {
                        xmlParser.skip()
                        continue
                    }
                    // Blank values are dropped, so the key is absent rather than empty. A child
                    // holding elements makes nextText() throw; that is printed and the walk goes
                    // on after that child's end tag.
                    xmlParser.nextText().takeUnless { it.isBlank() }?.let { dic[xmlParser.name] = it }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // An end tag reports the same depth as its start tag, so this stops on the
                    // failed child's own close.
                    while (xmlParser.eventType != XmlPullParser.END_DOCUMENT &&
                        !(xmlParser.eventType == XmlPullParser.END_TAG && xmlParser.depth == depth)) xmlParser.next()
                }
            }
            next = xmlParser.next()
        }
        return dic
    }

    /**
     * Rewinds, finds the path, then reads the section at the last name and each directly following
     * sibling of that name into a JSON array; "[]" when the path is not found, and an empty nodes
     * list throws from last(). Example: nodes [Root, Items, Item] over
     * <Root><Items><Item><A>1</A></Item><Item><A>2</A></Item></Items></Root> gives
     * [{"A":"1"},{"A":"2"}].
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun getElementFlatDictArrayHelper(nodes: List<String>, filterTagNames: List<String>, isMultiArray: Boolean = false): String {
        initXmlParser()
        val arr = mutableListOf<Any>()
        val sectionTagName = nodes.last()
        var i = 0
        loop@ while (true) {
            val eventType = xmlParser.eventType
            if (eventType == XmlPullParser.END_DOCUMENT || i >= nodes.size) break@loop
            if (eventType == XmlPullParser.START_TAG) {
                val tag = xmlParser.name
                if (tag == nodes[i]) {
                    i += 1
                    if (i == nodes.size) {
                        loop2@ while (true) {
                            val dic = if (isMultiArray) getElementMultiArrayFlatDicWith(sectionTagName, filterTagNames) else getElementFlatDicWith(sectionTagName, filterTagNames)
                            arr.add(dic)
                            // One step leaves the section's end tag and a second passes any
                            // whitespace text, reaching the next sibling's start tag, e.g. </Item>,
                            // "\n", <Item>. The run ends at the first event not named like the section.
                            xmlParser.next()
                            if (xmlParser.eventType == XmlPullParser.TEXT && xmlParser.isWhitespace) xmlParser.next()
                            if (xmlParser.name != sectionTagName || xmlParser.eventType == XmlPullParser.END_DOCUMENT) break@loop2
                        }
                        return GsonUtils.defaultGson.toJson(arr)
                    }
                }
            }
            xmlParser.next()
        }
        return "[]"
    }

    /**
     * Expects the parser on the first list element's start tag and returns that element and its
     * same-named following siblings as maps, ending on the first event after the run. nextTag()
     * steps inside, so the first element is read from its first child and later ones from their
     * own tag; an empty first element gives an empty list.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun getElementMultiArrayFlatDicArrayWith(sectionTagName: String, filterTagNames: List<String> = listOf()): List<Map<String, Any>> {
        val arr = mutableListOf<Map<String, Any>>()
        var nextTag = xmlParser.nextTag()
        while (nextTag != XmlPullParser.END_DOCUMENT && xmlParser.name != sectionTagName) {
            if (nextTag == XmlPullParser.START_TAG) {
                do {
                    val dic = getElementMultiArrayFlatDicWith(sectionTagName, filterTagNames)
                    arr.add(dic)
                    xmlParser.next()
                    if (xmlParser.eventType == XmlPullParser.TEXT && xmlParser.isWhitespace) xmlParser.next()
                } while (xmlParser.name == sectionTagName && xmlParser.eventType != XmlPullParser.END_DOCUMENT)
                return arr
            }
            nextTag = xmlParser.next()
        }

        return arr
    }

    /**
     * Reads one section: non-blank leaf text becomes a string, and a child whose first content is
     * an element, optionally after whitespace, becomes a list under the child's name. Example:
     * <Item><Id>7</Id><Tags><Tag><N>a</N></Tag><Tag><N>b</N></Tag></Tags></Item> gives {Id=7,
     * Tags=[{N=a}, {N=b}]}.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun getElementMultiArrayFlatDicWith(sectionTagName: String, filterTagNames: List<String> = listOf()): Map<String, Any> {
        val dic = mutableMapOf<String, Any>()
        if (xmlParser.name == sectionTagName) xmlParser.next()
        var eventType = xmlParser.eventType
        while (eventType != XmlPullParser.END_TAG && xmlParser.name != sectionTagName) {
            if (eventType == XmlPullParser.START_TAG) {
                try {
                    if (filterTagNames.contains(xmlParser.name)) {
                        // after skip() the parser sits on the skipped element's end tag
                        if (xmlParser.eventType == XmlPullParser.END_TAG) {
                            eventType = xmlParser.next()
                            continue
                        }
                        xmlParser.skip()
                        // continue leaves eventType at START_TAG, so the next pass re-enters this
                        // branch with the parser on the end tag and takes the step above.
                        continue
                    }
                    val nextKey = xmlParser.name
                    xmlParser.next()
                    if (xmlParser.eventType == XmlPullParser.TEXT && !xmlParser.isWhitespace) {
                        val text = xmlParser.text
                        text.takeUnless { it.isBlank() }?.let { dic[nextKey] = it }
                        xmlParser.next()
                    } else if (xmlParser.eventType == XmlPullParser.START_TAG || (xmlParser.eventType == XmlPullParser.TEXT && xmlParser.isWhitespace)) {
                        if (xmlParser.eventType == XmlPullParser.TEXT) xmlParser.next()
                        // The list's element name comes from its first element; a later sibling
                        // with another name ends the list.
                        val sectionTagName = xmlParser.name
                        val arr = getElementMultiArrayFlatDicArrayWith(sectionTagName, filterTagNames)
                        dic[nextKey] = arr
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    CiscoLogger.logCore.logError(TAG, "XMLJS getElementMultiArrayFlatDicWith parse failed with error $e")
                }
            }
            eventType = xmlParser.next()
        }
        return dic
    }

    private enum class XmlString(val value: String) {
        ResponseData("ResponseData"),
        ActionStatus("ActionStatus"),
        RequestURL("requestURL"),
        StatusCode("statusCode"),
        StatusString("statusString")
    }

    /**
     * Codes are compared as text with the statusCode element, so a padded value such as " 3"
     * matches none of them.
     */
    private enum class SwStatusCode(val value: String) {
        WellDone("0"),
        Bad("3"),
        InvalidToken("4"),
        PwdExpired("9"),
        DefaultUserLogin("12"),
        PwdWillExpireSoon("13")
    }

    /**
     * Returns the texts of requestURL, statusCode and statusString in that order, each from its
     * own full rescan, with "" for any that is missing or holds child elements.
     */
    private fun getStatus(): List<String> {
        var urlStatusCode = ""
        var resStatusCode = ""
        var resStatusString = ""

        val statusCodePath_url = listOf(XmlString.ResponseData.value, XmlString.ActionStatus.value, XmlString.RequestURL.value)
        val statusCodePath_res = listOf(XmlString.ResponseData.value, XmlString.ActionStatus.value, XmlString.StatusCode.value)
        val statusStringPath_res = listOf(XmlString.ResponseData.value, XmlString.ActionStatus.value, XmlString.StatusString.value)

        urlStatusCode = getElementValue(statusCodePath_url)
        resStatusCode = getElementValue(statusCodePath_res)
        resStatusString = getElementValue(statusStringPath_res)

        return listOf(urlStatusCode, resStatusCode, resStatusString)
    }

    /**
     * A failure here is only logged; the calling query goes on with whatever input the parser
     * held.
     */
    private fun initXmlParser() {
        try {
            xmlParser.setInput(StringReader(xml))
        } catch (e: XmlPullParserException) {
            CiscoLogger.logCore.logError(TAG, "Failed to init XML parser")
        }
    }

    /**
     * Replaces the document on this same instance and returns it for chaining; the parser is
     * untouched until the next query rewinds it.
     */
    fun createWithXml(xml: String): XMLJS {
        this.xml = preprocessXML(xml)
        return this
    }

    /**
     * Reads only the first section at the end of the path, unfiltered, into a JSON object; "{}"
     * when the path is not found.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    override fun getElementFlatDictionary(nodes: List<String>): String {
        initXmlParser()
        val sectionTagName = nodes.last()
        var i = 0
        loop@ while (true) {
            val eventType = xmlParser.eventType
            if (eventType == XmlPullParser.END_DOCUMENT || i >= nodes.size) break@loop
            if (eventType == XmlPullParser.START_TAG) {
                val tag = xmlParser.name
                if (tag == nodes[i]) {
                    i += 1
                    if (i == nodes.size) {
                        return GsonUtils.defaultGson.toJson(getElementFlatDicWith(sectionTagName))
                    }
                }
            }
            xmlParser.next()
        }
        return "{}"
    }

    @Throws(IOException::class, XmlPullParserException::class)
    override fun getElementFlatDictionaryArray(nodes: List<String>): String {
        return getElementFlatDictArrayHelper(nodes, listOf())
    }

    @Throws(IOException::class, XmlPullParserException::class)
    override fun getElementMultiArrayFlatDicArray(nodes: List<String>): String {
        return getElementFlatDictArrayHelper(nodes, listOf(), isMultiArray = true)
    }

    /**
     * Returns the text of the first element at the end of the path; "" when the path is not found,
     * nodes is empty, or that element holds a child element so nextText() throws.
     */
    override fun getElementValue(nodes: List<String>): String {
        initXmlParser()
        var i = 0
        loop@ while (true) {
            val eventType = xmlParser.eventType
            if (eventType == XmlPullParser.END_DOCUMENT || i >= nodes.size) break@loop
            if (eventType == XmlPullParser.START_TAG) {
                val tag = xmlParser.name
                if (tag == nodes[i]) {
                    i += 1
                    if (i == nodes.size) {
                        return try {
                            xmlParser.nextText()
                        } catch (e: Exception) {
                            ""
                        }
                    }
                }
            }
            xmlParser.next()
        }
        return ""
    }

    @Throws(IOException::class, XmlPullParserException::class)
    override fun getFilteredElementFlatDictionaryArray(nodes: List<String>, filterTagNames: List<String>): String {
        return getElementFlatDictArrayHelper(nodes, filterTagNames)
    }

    @Throws(IOException::class, XmlPullParserException::class)
    override fun getFilteredElementMultiArrayFlatDicArray(nodes: List<String>, filterTagNames: List<String>): String {
        return getElementFlatDictArrayHelper(nodes, filterTagNames, isMultiArray = true)
    }

    override fun getStatusCode(): String {
        return getStatus()[1]
    }

    override fun getStatusString(): String {
        return getStatus()[2]
    }

    override fun isBadXML(): Boolean {
        return getStatus()[1] == SwStatusCode.Bad.value
    }

    override fun isInvalidToken(): Boolean {
        return getStatus()[1] == SwStatusCode.InvalidToken.value
    }

    override fun isPwdExceedLifeTime(): Boolean {
        return getStatus()[1] == SwStatusCode.PwdExpired.value
    }

    override fun isPwdWillExpire(): Boolean {
        return getStatus()[1] == SwStatusCode.PwdWillExpireSoon.value
    }

    /**
     * Also true when statusCode and statusString both come back empty, as when the document has no
     * ActionStatus block; statusString must match exactly, case included.
     */
    override fun isRequestWellDone(): Boolean {
        val res = getStatus()
        val statusCode = res[1]
        val statusString = res[2]

        return (statusCode == SwStatusCode.WellDone.value && statusString == "OK") ||
                (statusCode == SwStatusCode.DefaultUserLogin.value && statusString == "Default user Login") ||
                (statusCode.isEmpty() && statusString.isEmpty())
    }

    /**
     * Drops each "\n\n" pair, trims, then turns two-character backslash-n escapes into real
     * newlines; dropping first keeps newlines that the escapes produce. Example: "a\n\n\nb"
     * becomes "a\nb".
     */
    fun preprocessXML(xml: String): String {
        return xml.replace("\n\n", "")
            .trim()
            .replace("\\n", "\n")
    }

    /**
     * Reads every event through to the end of the document. Queries rewind the parser, so this
     * leaves no state behind for them.
     */
    fun validateXML(): Boolean = try {
        xmlParser.setInput(StringReader(xml))
        // An XmlPullParserException from any event, not only from setInput, reaches the catch
        // below and yields false.
        while (xmlParser.next() != XmlPullParser.END_DOCUMENT) { }
        true
    } catch (e: XmlPullParserException) {
        CiscoLogger.logCore.logError(TAG, "Failed to init XML parser")
        false
    }
}
