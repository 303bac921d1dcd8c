/*
 * Holds one access token, empty until set, for code that takes an AccessTokenHolder.
 */
package com.beltaro.service.device.asdService.model

import cisco.api.AccessTokenHolder

class SsoToken: AccessTokenHolder {
  override var accessToken: String = ""
  fun isNotEmpty() = hasToken
}
