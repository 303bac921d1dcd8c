/*
 * Adds a specific and a shared configuration source to the base. type stays null because only node
 * is passed up.
 */
package com.beltaro.dal.deviceDriver.codec

import app.device.Node

open class ExternalCodec(
    /**
     * 配置文件
     */
    open var sourceFile: String? = null,
    /**
     * 公共配置文件
     */
    open var commonSourceFile: String? = null,
    node: Node? = null
) : AbstractCodec(node = node) {
}
