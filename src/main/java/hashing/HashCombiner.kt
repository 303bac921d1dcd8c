/*
 * Folds one value's hash into a running hash as 31 * current + hash, with null adding 0.
 */
package hashing

object HashCombiner {
  @JvmStatic
  fun combine(current: Int, obj: Any?): Int = 31 * current + (obj?.hashCode() ?: 0)
}
