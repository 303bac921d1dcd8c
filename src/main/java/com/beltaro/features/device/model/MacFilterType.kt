/*
 * Filter list kinds, each tied to the Int stored in MacFilterData.
 */
package com.beltaro.features.device.model

import com.beltaro.common.utility.extension.EnumRawValuable

enum class MacFilterType(override val rawValue: Int): EnumRawValuable<Int> {
    BlackList(0),
    WhiteList(1)
}
