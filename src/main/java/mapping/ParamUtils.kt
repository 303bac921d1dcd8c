package mapping

import params.merge

/**
 * Helpers for building driver request parameters.
 */
object ParamUtils {
    /**
     * Shallow merge of [source] into [target]; a null source leaves the target unchanged.
     */
    fun merge(target: MutableMap<String, Any>, source: Map<String, Any>?) {
        source?.let { target.merge(it) }
    }
}
