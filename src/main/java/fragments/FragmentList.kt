/*
 * Read-only, indexed access to a sequence of Fragments, where count gives how many there are.
 */
package fragments

interface FragmentList {
  fun getFragment(index: Int): Fragment
  val count: Int
}
