/*
 * Returns a fixed version string, not the installed package's versionName.
 */
package app.util

class AppVersion {
    companion object {
        fun getVersionName(): String {
            return "1.11.2"
        }
    }
}
