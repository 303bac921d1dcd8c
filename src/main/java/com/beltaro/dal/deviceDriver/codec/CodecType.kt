package com.beltaro.dal.deviceDriver.codec

enum class CodecType {
    /**
     * XML - String
     */
    XML_STRING_INT,

    /**
     * JSON - String
     */
    JSON_STRING_INT,

    ELEMENT_CLASS_INT,

    /**
     * OID - map
     */
    OID_MAP_INT,

    /**
     * JS - String
     */
    STRING_JS_EXT
}
