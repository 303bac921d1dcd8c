/*
 * Holds the current Context and pushes it to listeners: a listener added after a context is set is
 * notified at once, and each setContext notifies every listener.
 */
package contexts

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

class ContextRegistry {

	private val listeners: MutableSet<ContextListener> = CopyOnWriteArraySet()

	@Volatile
	private var context: Context? = null

	fun addListener(
		listener: ContextListener,
	) {
		context?.let { listener.onContextAvailable(it) }
		listeners.add(listener)
	}

	/**
	 * Clearing notifies no one; listeners added afterwards wait for the next setContext.
	 */
	fun clearContext() {
		context = null
	}

	fun setContext(
		context: Context,
	) {
		this.context = context
		listeners.forEach { it.onContextAvailable(context) }
	}
}
