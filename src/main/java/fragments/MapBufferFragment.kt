package fragments

import com.facebook.react.common.mapbuffer.a_2
import com.facebook.react.views.text.p_2

/**
 * Wrapper class for the [a_2] of a single fragment
 *
 * @param fragment Fragment map buffer to wrap
 */
class MapBufferFragment(private val fragment: a_2) : Fragment {
  override val text: String
    get() = fragment.getString(0)

  /**
   * Key 5 holds a nested buffer, which is passed to p_2.a.
   */
  override val textAttributes: p_2
    get() = p_2.a(fragment.F0(5))

  override val width: Double
    get() = fragment.getDouble(3)

  override val height: Double
    get() = fragment.getDouble(4)

  /**
   * isClipped and hasClipped share key 2. hasClipped only tells whether the entry exists.
   */
  override val isClipped: Boolean
    get() = fragment.getBoolean(2)

  override fun hasClipped(): Boolean {
    return fragment.contains(2)
  }

  /**
   * fragmentId and hasFragmentId share key 1, so check presence before reading.
   */
  override val fragmentId: Int
    get() = fragment.getInt(1)

  override fun hasFragmentId(): Boolean {
    return fragment.contains(1)
  }
}
