package contexts

import android.content.Context

/** Listener that receives updates to new contexts. */
fun interface ContextListener {
    /**
     * May fire immediately on registration if a context is already set.
     */
    fun onContextAvailable(context: Context)
}
