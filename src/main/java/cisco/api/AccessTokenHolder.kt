/*
 * Holds a mutable access token, and hasToken is true only when that token is non-empty.
 */
package cisco.api

internal interface AccessTokenHolder {

    var accessToken: String

    val hasToken: Boolean
        get() = AccessTokenHolderDefaults.hasToken(this)

    object AccessTokenHolderDefaults {
        fun hasToken(holder: AccessTokenHolder): Boolean {
            return holder.accessToken.isNotEmpty()
        }
    }
}
