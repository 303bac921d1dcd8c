package fragments

import com.facebook.react.common.mapbuffer.a_2

/**
 * Wrapper class for the [a_2] holding a list of fragments
 *
 * @param fragments Fragments map buffer to wrap
 */
class MapBufferFragmentList(private val fragments: a_2) : FragmentList {
  override val count: Int
    get() = fragments.count

  /**
   * Each index holds a nested buffer, and a new wrapper is created per call.
   */
  override fun getFragment(index: Int): Fragment {
    return MapBufferFragment(fragments.F0(index))
  }
}
