/*
 * Result of a decode: the decoded data, optional encoder outputs to send next, and a retry flag.
 * The retry key is isNeedRetry while the property is needRetry.
 */
package com.beltaro.dal.deviceDriver.codec

/**
 * Output
 */
class DecoderOutput<T>(
    /**
     * 数据
     */
    var data: T? = null,
    /**
     * 继续数据
     */
    var next: List<EncoderOutput<T>>? = null,
    /**
     * 是否需要重试
     */
    var needRetry: Boolean = false
) {

    companion object {
        const val NEXT_PARAM_NAME = "next"
        const val DATA_PARAM_NAME = "data"
        const val IS_NEED_RETRY_PARAM_NAME = "isNeedRetry"
    }
}
