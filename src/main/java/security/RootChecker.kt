/*
 * Reports the device as rooted as soon as any of three checks succeeds. In order, they look at the
 * build tags, then at files on a fixed list of su paths, then at whether the package manager knows
 * any name on a fixed package list. isRooted stops at the first check that succeeds, so the file
 * and package lookups run only when the earlier checks find nothing.
 */
package security

import android.content.Context
import android.os.Build
import java.io.File

/**
 * Tells whether the device looks rooted: a build signed with test keys, a `su` binary on one of
 * the usual paths, or an installed root manager app.
 */
class RootChecker(private val context: Context) {

    fun isRooted(): Boolean {
        return isTestKeysBuild() || hasSuBinary() || hasRootManagerApp()
    }

    private fun isTestKeysBuild(): Boolean {
        return Build.TAGS?.contains("test-keys") == true
    }

    private fun hasSuBinary(): Boolean {
        return SU_PATHS.any { File(it).exists() }
    }

    private fun hasRootManagerApp(): Boolean {
        return ROOT_PACKAGES.any { name ->
            try {
                // getPackageInfo throws when the package is not installed. Any exception here
                // counts as not installed, so only a successful lookup returns true.
                context.packageManager.getPackageInfo(name, 0)
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    companion object {
        private val SU_PATHS = listOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/su",
            "/system/bin/.ext/su",
            "/system/usr/we-need-root/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/su/bin/su"
        )

        private val ROOT_PACKAGES = listOf(
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.noshufou.android.su"
        )
    }
}
