package com.beltaro.dal.deviceDriver.exception

import com.beltaro.common.utility.json.GsonUtils
import errors.AppException
import errors.ErrorType
import java.util.Objects

open class DeviceDriverException : AppException {

  companion object {}

  constructor(
    type: ErrorType,
    code: Int,
    name: String,
    message: String,
    jsLocalizationKey: String? = null,
    jsParams: Map<String, String>? = null
  ) : super(type, code, name, message, jsLocalizationKey, jsParams)

  /**
   * Equality uses only code, name and message; type and the JS localization fields are ignored.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is DeviceDriverException) {
      return false
    }

    if (this === other) {
      return true
    }

    return this.code == other.code && this.name == other.name && this.message == other.message
  }

  override fun getLocalizedMessage(): String = message ?: ""

  /**
   * The hash is taken from the same fields that equals compares: code, name and message.
   */
  override fun hashCode(): Int = Objects.hash(this.code, this.name, this.message)

  /**
   * The error's own fields as JSON (not the Throwable's internals, such as its stack trace).
   */
  override fun toString(): String = GsonUtils.gson(true, true).toJson(mapOf("type" to type, "code" to code, "name" to name,
    "message" to message, "jsLocalizationKey" to jsLocalizationKey, "jsParams" to jsParams))
}
