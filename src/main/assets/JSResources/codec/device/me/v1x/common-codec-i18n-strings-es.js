/*
 * Texts of the codec errors (es).
 */
var CodecStrings = {
    notSupported: "El dispositivo no admite esta solicitud."
};
