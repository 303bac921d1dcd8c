package com.beltaro

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import host.PhoneHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's night mode follows the `appearance` key of the storage_utils preferences. */
@RunWith(RobolectricTestRunner::class)
class AppearanceTest {

    private val phone = PhoneHost(RuntimeEnvironment.getApplication()) {}

    private fun nightModeAfter(key: String, value: Any?): Int {
        phone.preference("storage_utils", key, value)
        return AppCompatDelegate.getDefaultNightMode()
    }

    @Test
    fun appearanceValuesSetTheNightMode() {
        assertEquals(MODE_NIGHT_YES, nightModeAfter("appearance", "dark"))
        assertEquals(MODE_NIGHT_YES, nightModeAfter("unique_user_id", "u-1"))
        assertEquals(MODE_NIGHT_NO, nightModeAfter("appearance", "light"))
        assertEquals(MODE_NIGHT_FOLLOW_SYSTEM, nightModeAfter("appearance", "follow_system"))
        assertEquals(MODE_NIGHT_NO, nightModeAfter("appearance", "light"))
        assertEquals(MODE_NIGHT_FOLLOW_SYSTEM, nightModeAfter("appearance", "Dark"))
        assertEquals(MODE_NIGHT_NO, nightModeAfter("appearance", "light"))
        assertEquals(MODE_NIGHT_FOLLOW_SYSTEM, nightModeAfter("appearance", null))
    }
}
