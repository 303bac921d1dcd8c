package app.wifi2

/**
 * 连接Wi-Fi所用的SSID和密码
 */
data class ConnectWifiInfo(val ssid: String, val password: String? = null)
