/*
 * Base64 of a text's UTF-8 bytes.
 */
var Base64 = {
    alphabet: "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/",

    encode: function (text) {
        var bytes = unescape(encodeURIComponent(String(text)));
        var out = "";
        for (var i = 0; i < bytes.length; i += 3) {
            var b0 = bytes.charCodeAt(i);
            var b1 = i + 1 < bytes.length ? bytes.charCodeAt(i + 1) : 0;
            var b2 = i + 2 < bytes.length ? bytes.charCodeAt(i + 2) : 0;
            out += this.alphabet.charAt(b0 >> 2);
            out += this.alphabet.charAt(((b0 & 3) << 4) | (b1 >> 4));
            out += i + 1 < bytes.length ? this.alphabet.charAt(((b1 & 15) << 2) | (b2 >> 6)) : "=";
            out += i + 2 < bytes.length ? this.alphabet.charAt(b2 & 63) : "=";
        }
        return out;
    }
};
