/*
 * Declares an empty sealed class with no body or members.
 */
package app.device.net

sealed class DomainUtils
