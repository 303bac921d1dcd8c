package app.cache

/**
 * An error to show cache not found in the database
 *
 * @property message a short description about the error
 */
data class CacheNotFoundError(override val message: String?) :
    Exception()
