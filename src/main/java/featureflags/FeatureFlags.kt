package featureflags

import kotlin.jvm.JvmStatic

/**
 * Exposes selected React Native feature flags, read from a provider created once on first use.
 */
object FeatureFlags {
    private var providerFactory: () -> FeatureFlagSource = { CachedFeatureFlags() }
    /**
     * Built once when the object initializes, so later changes to providerFactory do not replace
     * flags.
     */
    private var flags: FeatureFlagSource = providerFactory()

    /**
     * These getters read flags on every access. CachedFeatureFlags fixes each value after its
     * first read.
     */
    @JvmStatic
    val isCustomDrawOrderFabricEnabled: Boolean
        get() = flags.enableCustomDrawOrderFabric()

    @JvmStatic
    val isFixForClippedSubviewsCrashEnabled: Boolean
        get() = flags.enableFixForClippedSubviewsCrash()

    @JvmStatic
    val isSpannableBuildingUnificationEnabled: Boolean
        get() = flags.enableSpannableBuildingUnification()
}
