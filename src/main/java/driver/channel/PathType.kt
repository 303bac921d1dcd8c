/*
 * Kinds of path a DriverChannel operation can address.
 */
package driver.channel

enum class PathType {
    SUBTREE, XPATH, URL, UNKNOWN
}
