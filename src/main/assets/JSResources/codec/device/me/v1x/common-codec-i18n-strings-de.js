/*
 * Texts of the codec errors (de).
 */
var CodecStrings = {
    notSupported: "Das Gerät unterstützt diese Anfrage nicht."
};
