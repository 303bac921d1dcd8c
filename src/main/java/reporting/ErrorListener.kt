/*
 * Receives errors tied to a reference, with an optional throwable, and reports whether it is
 * enabled.
 */
package reporting

import references.Reference2

interface ErrorListener {

	fun onError(
		reference: Reference2<Any>,
		stacktrace: Throwable?,
	)

	val isEnabled: Boolean
}
