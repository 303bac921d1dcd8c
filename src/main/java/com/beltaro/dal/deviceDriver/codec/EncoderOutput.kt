/*
 * Describes one request that an encoder hands to a transport channel. It carries the action, edit
 * operation, path type and path, and the payload. It also carries a context value passed on to the
 * next node, an async flag, extra channel parameters, and a per-request retry count and interval.
 */
package com.beltaro.dal.deviceDriver.codec

import driver.channel.PathType
import driver.channel.RequestAction
import driver.channel.SpecialParameter
import com.beltaro.dal.deviceDriver.common.type.EditOperation

/**
 * Output
 */
open class EncoderOutput<T>(
    var method: RequestAction? = null,
    var operation: EditOperation? = null,
    var type: PathType? = null,
    var path: String? = null,
    var data: T? = null,
    /**
     * 导航到下一个节点的数据
     */
    var codecContext: T? = null,
    /**
     * 是否需要异步
     */
    var async: Boolean = false,
    /**
     *  设置传给渠道的一些参数,如
     *  TRANSPORT_METHOD_PARAM_NAME
     *  DATA_STORE_PARAM_NAME
     *  RETRY_TIMES_PARAM_NAME
     *  RETRY_INTERVAL_PARAM_NAME
     */
    var specialParameters: Map<SpecialParameter, Any?>? = null,
    /**
     * 单次请求重试次数
     */
    var retryTimes: Int = 0,
    /**
     * 每次重试的时间间隔
     */
    var retryInterval: Long = 0L,
) {
    /**
     * Most of these keys equal property names here. transportMethod and target have no property of
     * the same name in this class.
     */
    companion object {
        const val PATH_PARAM_NAME = "path"
        const val TRANSPORT_METHOD_PARAM_NAME = "transportMethod"
        const val EDIT_OPERATION_PARAM_NAME = "operation"
        const val PATH_TYPE_PARAM_NAME = "type"
        const val DATA_STORE_PARAM_NAME = "target"
        const val DATA_PARAM_NAME = "data"
        const val CONTEXT_NAME = "codecContext"
        const val ASYNC_PARAM_NAME = "async"
        const val SPECIAL_PARAMETERS_PARAM_NAME = "specialParameters"

        const val RETRY_TIMES_PARAM_NAME = "retryTimes"
        const val RETRY_INTERVAL_PARAM_NAME = "retryInterval"
    }
}
