package com.beltaro.dal.deviceDriver.codec

import com.beltaro.dal.deviceDriver.common.type.EditOperation
import com.beltaro.dal.deviceDriver.driver.model.DriverMethod

/**
 * Input
 */
class EncoderInput<T>(
    /**
     * 编辑操作类型
     */
    var method: DriverMethod? = null,
    /**
     * 编辑类型
     */
    var operation: EditOperation? = null,
    /**
     * 编辑路径
     */
    var path: String? = null,
    /**
     * 数据
     */
    var data: T? = null
)
