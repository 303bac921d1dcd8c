/*
 * Builds XML request bodies for device configuration. Each body has an XML header, a
 * DeviceConfiguration root and one section element whose action attribute comes from Action.value.
 * The section holds nothing, tags, entries, or entries wrapped in a named list. Tag values are
 * escaped for &, < and >, while element names are inserted as given.
 * generateSeveralActionXmlParamsByMerge depends on the exact line layout the other generators
 * produce.
 */
package com.beltaro.dal.deviceDriver.codec.xml

/**
 *  These data classes hold the necessary information to generate Mgmt protocol
 *  operations.
 */
class SwitchTeslaXmlPostGenerator {
    /**
     * Each value is the literal text written into a section's action attribute.
     */
    enum class Action(val value: String) {
        Edit("edit"),
        Set("set"),
        Delete("delete"),
        DeleteAll("deleteAll"),
        Restore("restore"),
        RestoreAll("restoreAll"),
    }

    data class SectionField(val sectionName: String, val action: Action)

    data class EntryField(val entryName: String, val tagFields: List<TagField>)

    data class TagField(val tagName: String, val value: String?)

    companion object {
        private const val xmlHeader = """<?xml version="1.0" encoding="UTF-8" ?>"""+"\n"
        private const val deviceConfigurationOpenTag = "<DeviceConfiguration>"+"\n"
        /**
         * Unlike the header and open tag, the close tag has no trailing newline. The merge relies
         * on this: with one, lines() would add an empty last element, and the close tag would
         * survive the trim.
         */
        private const val deviceConfigurationCloseTag = "</DeviceConfiguration>"

        fun generateXmlParams(forSectionOnly: SectionField) : String {
            var xml = xmlHeader // XML header
            xml += deviceConfigurationOpenTag
            xml += "<${forSectionOnly.sectionName} action=\"${forSectionOnly.action.value}\"/>\n" // Section
            xml += deviceConfigurationCloseTag

            return xml
        }

        fun generateXmlParamsWithTag(section: SectionField, withTag: TagField) : String {
            var xml = xmlHeader // XML header
            xml += deviceConfigurationOpenTag
            xml += "<${section.sectionName} action=\"${section.action.value}\">\n" // Section
            xml += generateTag(withTag) + "\n"
            xml += "</${section.sectionName}>\n"
            xml += deviceConfigurationCloseTag

            return xml
        }

        fun generateXmlParamsWithTags(section: SectionField, withTags: List<TagField>) : String {
            var xml = xmlHeader // XML header
            xml += deviceConfigurationOpenTag
            xml += "<${section.sectionName} action=\"${section.action.value}\">\n" // Section
            xml += generateTags(withTags) + "\n"
            xml += "</${section.sectionName}>\n"
            xml += deviceConfigurationCloseTag

            return xml
        }

        fun generateXmlParamsWithEntrys(section: SectionField, withEntrys : List<EntryField>) : String {
            return generateXmlParams(section, generateEntrys(withEntrys))
        }

        fun generateXmlParamsWithEntrys(section: SectionField, withListName : String, withEntrys : List<EntryField>) : String {
            return generateXmlParams(section, generateListEntrys(withListName, withEntrys))
        }

        private fun generateXmlParams(sectionField: SectionField, xmlBody : String) : String {
            var xml = xmlHeader // XML header
            xml += deviceConfigurationOpenTag
            xml += "<${sectionField.sectionName} action=\"${sectionField.action.value}\">\n" // Section
            xml += xmlBody + "\n"
            xml += "</${sectionField.sectionName}>\n"
            xml += deviceConfigurationCloseTag

            return xml
        }

        private fun generateTag(tagField: TagField): String {
            // A null value gives a self-closing element, and any non-null value gives open and
            // close tags around the escaped text.
            return tagField.value?.let { value ->
                "<${tagField.tagName}>${escapeXmlText(value)}</${tagField.tagName}>"
            } ?: run {
                "<${tagField.tagName} />"
            }
        }

        /**
         * Replaces & first so the ampersands added by later replacements are not escaped again.
         * For example, "a<b&c" becomes "a&lt;b&amp;c".
         */
        private fun escapeXmlText(text: String): String {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        }

        private fun generateEntrys(entryFields: List<EntryField>): String {
            // Joins entries with newlines and adds none after the last one; an empty list gives
            // "".
            return entryFields.foldIndexed("") { index, entryAccumulator, entryField ->
                (entryAccumulator + "<${entryField.entryName}>\n" +
                        generateTags(entryField.tagFields, true) +
                        "</${entryField.entryName}>" +
                        // We don't append new line at the last element to avoid extra '\n'
                        if (index < entryFields.size - 1) "\n" else "")
            }
        }

        private fun generateTags(tagFields: List<TagField>, insideEntry: Boolean = false): String {
            // Inside an entry, every tag ends with a newline so the closing entry tag starts its
            // own line. Elsewhere the last tag has none, because the caller appends it.
            return tagFields.foldIndexed("") { index, entryAccumulator, tagField ->
                entryAccumulator + generateTag(tagField) +
                        // We don't append new line when not inside an entry at the last element to avoid extra '\n'
                        if (insideEntry || index < tagFields.size - 1) "\n" else ""
            }
        }

        /**
         * Wraps each tag list in an entry of the same name, keeping the input order.
         */
        fun generateEntrys(entryName: String, tagsList: List<List<TagField>>): List<EntryField> {
            val entryFields = ArrayList<EntryField>()
            for (tagFields in tagsList) {
                entryFields.add(EntryField(entryName, tagFields))
            }

            return entryFields
        }

        /**
         * Places the joined entries between open and close elements named by listName.
         */
        private fun generateListEntrys(listName: String, entryFields: List<EntryField>): String {
            return "<${listName}>\n" +
                // xml for entrys
                generateEntrys(entryFields) + "\n" +
                "</${listName}>"
        }

        fun generateSeveralActionXmlParamsByMerge(xmlParamsList: List<String>): String? {
            // An empty input yields null rather than an empty document.
            if(xmlParamsList.isEmpty()) {
                return null
            }

            val xmlBody = xmlParamsList
                .flatMap { xmlStr -> xmlStr.lines().let { lines -> (2 until lines.size - 1).map { lines[it] } } }// Skip the header/footer of generated xml param string
                .map { xmlStr -> xmlStr + "\n" }

            val builder = StringBuilder()

            builder.append(xmlHeader)
            builder.append(deviceConfigurationOpenTag)

            for (section in xmlBody) {
                builder.append(section)
            }

            builder.append(deviceConfigurationCloseTag)

            return builder.toString()
        }
    }
}
