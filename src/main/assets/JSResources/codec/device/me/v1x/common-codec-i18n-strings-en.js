/*
 * Texts of the codec errors (en).
 */
var CodecStrings = {
    notSupported: "The device does not support this request."
};
