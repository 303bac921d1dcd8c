/*
 * Exposes a React Native ReadableArray of maps as a FragmentList, creating a new
 * ReadableMapFragment for an element each time it is requested, with nothing cached.
 */
package fragments

import com.facebook.react.bridge.ReadableArray

class ReadableFragmentList(private val fragments: ReadableArray) : FragmentList {
  override val count: Int
    get() = fragments.size()

  override fun getFragment(index: Int): Fragment {
    val fragment = fragments.getMap(index)
    return ReadableMapFragment(fragment)
  }
}
