/*
 * Maps operation field kinds to integer codes, with None as 0.
 */
package com.beltaro.features.site.model

enum class OperationFieldType(val type: Int) {
    None(0),
    GreenField(1),
    BrownField(2),
}
