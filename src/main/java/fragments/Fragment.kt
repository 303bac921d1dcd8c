/*
 * Describes one text fragment: its string, text attributes, size, and an optional clip flag and
 * id, each paired with a has-check.
 */
package fragments

import com.facebook.react.views.text.TextAttributeProps

interface Fragment {
  val text: String
  val textAttributes: TextAttributeProps
  val width: Double
  val height: Double
  val isClipped: Boolean
  fun hasClipped(): Boolean
  val fragmentId: Int
  fun hasFragmentId(): Boolean
}
