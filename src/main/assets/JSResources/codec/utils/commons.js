/*
 * Helpers shared by the device codecs.
 */

/** The JSON value in a text, or null when the text is empty or not JSON. */
function parseJson(text) {
    if (text === null || text === undefined || String(text) === "") {
        return null;
    }
    try {
        return JSON.parse(String(text));
    } catch (e) {
        return null;
    }
}
