/*
 * Codec errors: thrown as a JSON text {name, message}, which the app reads back into a codec error
 * with that name.
 */
function codecError(name) {
    return JSON.stringify({name: name, message: CodecStrings[name] || name});
}
