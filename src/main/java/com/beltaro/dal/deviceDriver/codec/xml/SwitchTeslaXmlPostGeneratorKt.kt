/*
 * Declares an empty class with no members or behaviour of its own.
 */
package com.beltaro.dal.deviceDriver.codec.xml

class SwitchTeslaXmlPostGeneratorKt
