/*
 * Texts of the codec errors (zh).
 */
var CodecStrings = {
    notSupported: "设备不支持此请求。"
};
