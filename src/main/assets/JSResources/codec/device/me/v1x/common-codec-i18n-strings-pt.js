/*
 * Texts of the codec errors (pt).
 */
var CodecStrings = {
    notSupported: "O dispositivo não suporta esta solicitação."
};
