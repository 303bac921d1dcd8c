/*
 * Base codec state: a mutable type tag and a device Node, both null by default.
 */
package com.beltaro.dal.deviceDriver.codec

import app.device.Node

abstract class AbstractCodec(
    /**
     * 用于区分同一类Device节点
     */
    var type: CodecType? = null,
    /**
     * 节点内容
     */
    var node: Node? = null
)
