/*
 * Ties a SavedStateRegistry to a SavedStateOwner's lifecycle. Attaching must happen while the
 * lifecycle is still INITIALIZED, and restoring must happen before it reaches STARTED.
 * performRestore attaches first when needed, and saveState hands the output bundle to the
 * registry.
 */
package app.savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry

/** Controls behavior of a [SavedStateOwner] and manages an attached [savedStateRegistry]. */
class SavedStateController private constructor(private val owner: SavedStateOwner) {
    /**
     * This flag is set by performAttach, not by restoring. It only tells performRestore whether
     * attaching is still needed.
     */
    private var restored = false
    val savedStateRegistry: SavedStateRegistry = SavedStateRegistry()

    fun performAttach() {
        with(owner.lifecycle) {
            // The check runs before anything is added to the lifecycle, so a late call throws
            // IllegalStateException and has no side effects.
            check(currentState == Lifecycle.State.INITIALIZED) {
                "Restarter must be created only during owner's initialization stage"
            }
            a(Recreator(owner))
            savedStateRegistry.performAttach(this)
        }
        restored = true
    }

    fun performRestore(savedState: Bundle?) {
        if (!restored) {
            performAttach()
        }
        with(owner.lifecycle) {
            check(!currentState.isAtLeast(Lifecycle.State.STARTED)) {
                "performRestore cannot be called when owner is $currentState"
            }
        }
        savedStateRegistry.f(savedState)
    }

    fun saveState(outBundle: Bundle) {
        savedStateRegistry.g(outBundle)
    }

    companion object {
        /** Creates a controller for the given [SavedStateOwner]. */
        @JvmStatic
        fun create(owner: SavedStateOwner): SavedStateController {
            return SavedStateController(owner)
        }
    }
}
