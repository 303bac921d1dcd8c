/*
 * Recovers from a datastore read failure by passing the ReadException to the supplied function and
 * returning the data it produces instead of the corrupt contents.
 */
package corruption

import datastore.CorruptionHandler
import datastore.ReadException
import java.io.IOException

class ProducingCorruptionHandler<T : Any>(
	private val produceNewData: (ReadException) -> T,
) : CorruptionHandler<T> {
	@Throws(IOException::class)
	override suspend fun handleCorruption(
		ex: ReadException,
	): T {
		return produceNewData(ex)
	}
}
