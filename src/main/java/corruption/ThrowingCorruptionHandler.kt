/*
 * Treats corrupt datastore contents as fatal by rethrowing the same ReadException to the caller.
 */
package corruption

import datastore.CorruptionHandler
import datastore.ReadException

class ThrowingCorruptionHandler<T : Any> : CorruptionHandler<T> {
	@Throws(ReadException::class)
	override suspend fun handleCorruption(
		ex: ReadException,
	): T {
		throw ex
	}
}
