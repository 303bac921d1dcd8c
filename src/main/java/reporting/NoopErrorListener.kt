/*
 * ErrorListener that ignores every error and always reports itself as disabled.
 */
package reporting

import references.Reference2

class NoopErrorListener : ErrorListener {

	override fun onError(
		reference: Reference2<Any>,
		stacktrace: Throwable?,
	) = Unit

	override val isEnabled: Boolean
		get() = false
}
