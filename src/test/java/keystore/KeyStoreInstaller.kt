package keystore

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Puts the Android key store stand-in in place before Robolectric creates the application, as the
 * phone has its key store before any app starts; the device stand-ins' certificate is trusted by
 * then too, so no HTTP client the app makes early misses it.
 */
class KeyStoreInstaller : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AndroidKeyStoreProvider.install()
        devices.LoopbackCertificate.install()
    }
}
