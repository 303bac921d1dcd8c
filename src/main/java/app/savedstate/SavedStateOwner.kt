package app.savedstate

import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistry

/** Interface marking an entity as having saved state. */
interface SavedStateOwner : LifecycleOwner {
    /** Returns the [SavedStateRegistry] of this owner. */
    val savedStateRegistry: SavedStateRegistry
}
