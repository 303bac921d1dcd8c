/*
 * Texts of the codec errors (fr).
 */
var CodecStrings = {
    notSupported: "L'appareil ne prend pas en charge cette requête."
};
