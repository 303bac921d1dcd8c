package app.marker

/**
 * Marker annotation for classes. It is kept in source only and
 * doesn't change the binary output of a class.
 */
@Target(
    AnnotationTarget.CLASS
)
/**
 * SOURCE retention: the annotation is not present at runtime, so reflection never sees it.
 */
@Retention(
    AnnotationRetention.SOURCE
)
annotation class SourceOnlyMarker
