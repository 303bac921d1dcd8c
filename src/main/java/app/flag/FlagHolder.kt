/*
 * Holds one private boolean flag, read through a static getter for Java callers.
 */
package app.flag

import kotlin.jvm.JvmStatic

object FlagHolder {
    private var flag = false

    @JvmStatic
    fun getFlag(): Boolean {
        return flag
    }
}
