package app.util

/**
 * Checks on text values.
 */
object TextUtils {
    val instance: TextUtils
        get() = this

    /**
     * True for null or a zero-length text.
     */
    @JvmStatic
    fun isEmpty(text: CharSequence?): Boolean = text == null || text.isEmpty()

    @JvmStatic
    fun isNullOrEmpty(text: String?): Boolean = isEmpty(text)

    /**
     * True when the text holds something besides whitespace.
     */
    @JvmStatic
    fun isNotBlank(text: String?): Boolean = text != null && text.isNotBlank()
}
