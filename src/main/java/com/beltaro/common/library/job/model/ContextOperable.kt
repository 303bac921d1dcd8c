package com.beltaro.common.library.job.model

interface ContextOperable {
    /**
     * Every value is stored as a string, and the typed getters parse it on each read.
     */
    var data: MutableMap<String, String>

    /**
     * To get raw value based on key from context
     * @param withKey [ContextKey] result value will be returned based on key
     * @return [String] value of key, or null if not found
     */
    fun getRaw(withKey: ContextKey): String? {
        return data[withKey.key]
    }

    /**
     * To get raw value based on "key" string from context
     * @param withKey [String] result value will be returned based on key
     * @return [String] value of key, or null if not found
     */
    fun getRaw(withKey: String): String? {
        return data[withKey]
    }

    /**
     * Get result flag
     * @param withKey [ContextKey] result value will be returned based on key
     * @return [Boolean] value of key, or null if not found or not a Bool
     */
    fun getBool(withKey: ContextKey) : Boolean? {
        // Strict parsing accepts only the exact lowercase "true" or "false". Values such as "True"
        // or "1" yield null.
        return data[withKey.key]?.toBooleanStrictOrNull()
    }

    /**
     * Get result count
     * @param withKey [ContextKey] result value will be returned based on key
     * @return [Int] value of key, or null if not found or not an int
     */
    fun getInt(withKey: ContextKey) : Int? {
        // Yields null for text that is not a number or is outside the Int range. For example,
        // "3000000000" gives null here, while getLong parses it.
        return data[withKey.key]?.toIntOrNull()
    }

    /**
     * Get result count
     * @param withKey [ContextKey] result value will be returned based on key
     * @return [Long] value of key, or null if not found or not an long
     */
    fun getLong(withKey: ContextKey) : Long? {
        return data[withKey.key]?.toLongOrNull()
    }

    /**
     * Add data to a job's data
     * @param value [String] value to add to context
     * @param withKey [ContextKey] the key that will used to get the value later
     * @param combineType [ContextCombineType] Use Current if only to add value if not exit, Use New if replace existing value
     */
    fun add(
        value: String,
        withKey: ContextKey,
        combineType: ContextCombineType = ContextCombineType.New
    ) {
        // Both add overloads go through merge, so the combineType rules are the same for single
        // values.
        return add(value, withKey.key, combineType)
    }

    /**
     * Add data to a job's data
     * @param value [String] value to add to context
     * @param withKey [String] the key that value will be withKey stored
     * @param combineType [ContextCombineType] Use Current if only to add value if not exit, Use New if replace existing value
     */
    fun add(
        value: String,
        withKey: String,
        combineType: ContextCombineType = ContextCombineType.New
    ) {
        merge(mapOf(withKey to value), combineType)
    }

    /**
     * Merge data to a job's data
     * @param other [Map] value pairs to merge with current data.
     * @param combineType [ContextCombineType] Use Current if only to add value if not exit, Use New if replace existing value
     */
    fun merge(other: Map<String, String>, combineType: ContextCombineType = ContextCombineType.New) {
        when (combineType) {
            ContextCombineType.Current -> {
                for ((key, value) in other) {
                    // With Current, an existing key keeps its value even when the incoming value
                    // differs. Only absent keys are added.
                    if (!data.containsKey(key)) {
                        data[key] = value
                    }
                }
            }
            ContextCombineType.New -> {
                for ((key, value) in other) {
                    // With New, incoming values overwrite existing ones. Keys already in data but
                    // not in other are left untouched.
                    data[key] = value
                }
            }
        }
    }
}
