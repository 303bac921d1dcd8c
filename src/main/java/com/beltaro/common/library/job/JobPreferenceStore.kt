/*
 * Implements JobStorage as string key-value pairs in a private SharedPreferences file, writing
 * each put and remove with commit.
 */
package com.beltaro.common.library.job

import android.content.Context
import android.content.SharedPreferences

class JobPreferenceStore(context: Context) : JobStorage {

    private val preferences: SharedPreferences

    init {
        preferences = context.getSharedPreferences("com.beltaro.jobstore",
            Context.MODE_PRIVATE)
    }

    override fun put(value: String, forKey: String) {
        // commit writes synchronously on the calling thread, so the value is persisted once put
        // returns.
        preferences.edit().putString(forKey, value).commit()
    }

    override fun getAll(): Map<String, String> {
        return preferences.all as Map<String, String>
    }

    override fun remove(forKey: String)
    {
        preferences.edit().remove(forKey).commit()
    }
}
