/*
 * Texts of the codec errors (ja).
 */
var CodecStrings = {
    notSupported: "このデバイスはこの要求をサポートしていません。"
};
