/*
 * Keys for the specialParameters map; RestfulTransport reads HEADERS itself.
 */
package driver.channel

enum class SpecialParameter {
    HEADERS,
    FORMDATA,
    REPLAYSTART,
    REPLAYEND,
    ORIGINALPATH,
    FILESTOREPARAMS,
    UNKNOWN;
}
