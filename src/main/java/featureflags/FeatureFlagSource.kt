/*
 * Restates each flag getter of ReactNativeFeatureFlagsProvider with @KeepMethod added, so
 * CachedFeatureFlags and the FeatureFlags object work against this annotated interface rather than
 * the provider directly.
 */
package featureflags

import annotations.KeepMethod
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider

/**
 * Every member is an override of the provider and returns one Boolean flag, and the interface
 * declares no members of its own.
 */
interface FeatureFlagSource : ReactNativeFeatureFlagsProvider {
    @KeepMethod
    override fun androidEnablePendingFabricTransactions(): Boolean

    @KeepMethod
    override fun batchRenderingUpdatesInEventLoop(): Boolean

    @KeepMethod
    override fun commonTestFlag(): Boolean

    @KeepMethod
    override fun destroyFabricSurfacesInReactInstanceManager(): Boolean

    @KeepMethod
    override fun enableBackgroundExecutor(): Boolean

    @KeepMethod
    override fun enableCustomDrawOrderFabric(): Boolean

    @KeepMethod
    override fun enableFixForClippedSubviewsCrash(): Boolean

    @KeepMethod
    override fun enableMicrotasks(): Boolean

    @KeepMethod
    override fun enableSpannableBuildingUnification(): Boolean

    @KeepMethod
    override fun inspectorEnableCxxInspectorPackagerConnection(): Boolean

    @KeepMethod
    override fun inspectorEnableModernCDPRegistry(): Boolean

    @KeepMethod
    override fun useModernRuntimeScheduler(): Boolean
}
