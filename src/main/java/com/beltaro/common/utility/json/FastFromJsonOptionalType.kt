/*
 * Declares a TypeToken subclass with Any as its type argument.
 */
package com.beltaro.common.utility.json

import com.google.gson.reflect.TypeToken

class FastFromJsonOptionalType : TypeToken<Any>()
