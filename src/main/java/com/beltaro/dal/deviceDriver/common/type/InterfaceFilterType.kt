/*
 * Selects either ports or LAGs, each with an integer code.
 */
package com.beltaro.dal.deviceDriver.common.type

enum class InterfaceFilterType(val rawValue: Int) {
    PORT(1),
    LAG(2);

    companion object {
        /**
         * Any value other than 1, such as 0 or 3, yields LAG.
         */
        fun of(type: Int): InterfaceFilterType {
            return if (type == 1) PORT
            else LAG
        }
    }
}
