/*
 * Fixes the ICodec type parameter to String for codecs whose payloads are text.
 */
package com.beltaro.dal.deviceDriver.codec.string

import com.beltaro.dal.deviceDriver.codec.ICodec

interface IStringCodec : ICodec<String>
