package keystore

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Puts the Android key store stand-in in place before Robolectric creates the application, as the
 * phone has its key store before any app starts.
 */
class KeyStoreInstaller : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AndroidKeyStoreProvider.install()
    }
}
