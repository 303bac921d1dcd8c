/*
 * Adapts Double sizes and offsets to the Int setters of the Mapbox ViewAnnotationOptions builder,
 * returning the builder so calls can be chained.
 */
package mapbox.annotation

import com.mapbox.maps.ViewAnnotationOptions

// Accepts the flag but leaves the builder unchanged.
fun ViewAnnotationOptions.Builder.withBoolean(value: Boolean): ViewAnnotationOptions.Builder {
    return this
}

fun ViewAnnotationOptions.Builder.withHeight(value: Double): ViewAnnotationOptions.Builder {
    // toInt truncates toward zero, so 12.9 becomes 12 and -3.7 becomes -3.
    return height(value.toInt())
}

fun ViewAnnotationOptions.Builder.withOffset(
    x: Double,
    y: Double,
): ViewAnnotationOptions.Builder {
    return offsetX(x.toInt()).offsetY(y.toInt())
}

fun ViewAnnotationOptions.Builder.withWidth(value: Double): ViewAnnotationOptions.Builder {
    return width(value.toInt())
}
