/*
 * Enumerates eight request actions, such as EDIT, RPC and SUBSCRIBE, plus UNKNOWN.
 */
package driver.channel

enum class RequestAction {
    EDIT,
    GET,
    GETCONFIG,
    RPC,
    UPLOAD,
    DOWNLOAD,
    SUBSCRIBE,
    UNSUBSCRIBE,
    UNKNOWN;
}
