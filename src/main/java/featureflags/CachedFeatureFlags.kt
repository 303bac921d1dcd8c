/*
 * Implements the flag provider contract by fetching each React Native flag lazily through
 * ReactNativeFeatureFlagsCxxInterop and keeping it in its own nullable field. Every getter follows
 * the same path: it checks its field, calls the interop only when that field is null, stores the
 * result and returns it. Flags are cached independently, so reading one never reads another.
 */
package featureflags

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop

/**
 * Reads each flag from the native interop once and caches the value for later calls.
 */
class CachedFeatureFlags : FeatureFlagSource {
    /**
     * A null field means the interop has not yet been asked for that flag. Nothing in this class
     * sets a field back to null, so the first value read stays for the lifetime of this instance.
     */
    private var cachedAndroidEnablePendingFabricTransactions: Boolean? = null
    private var cachedBatchRenderingUpdatesInEventLoop: Boolean? = null
    private var cachedCommonTestFlag: Boolean? = null
    private var cachedDestroyFabricSurfacesInReactInstanceManager: Boolean? = null
    private var cachedEnableBackgroundExecutor: Boolean? = null
    private var cachedEnableCustomDrawOrderFabric: Boolean? = null
    private var cachedEnableFixForClippedSubviewsCrash: Boolean? = null
    private var cachedEnableMicrotasks: Boolean? = null
    private var cachedEnableSpannableBuildingUnification: Boolean? = null
    private var cachedInspectorEnableCxxInspectorPackagerConnection: Boolean? = null
    private var cachedInspectorEnableModernCDPRegistry: Boolean? = null
    private var cachedUseModernRuntimeScheduler: Boolean? = null

    /**
     * Reads the field into a local so the null check and the return see the same value, and Kotlin
     * can smart-cast it to a non-null Boolean.
     */
    override fun androidEnablePendingFabricTransactions(): Boolean {
        var cached = cachedAndroidEnablePendingFabricTransactions
        if (cached == null) {
            cached = ReactNativeFeatureFlagsCxxInterop.androidEnablePendingFabricTransactions()
            cachedAndroidEnablePendingFabricTransactions = cached
        }
        return cached
    }

    /**
     * A cached false is kept just like true, because only null triggers another interop call, so a
     * disabled flag is not read again on later calls.
     */
    override fun batchRenderingUpdatesInEventLoop(): Boolean {
        var cached = cachedBatchRenderingUpdatesInEventLoop
        if (cached == null) {
            cached = ReactNativeFeatureFlagsCxxInterop.batchRenderingUpdatesInEventLoop()
            cachedBatchRenderingUpdatesInEventLoop = cached
        }
        return cached
    }

    /**
     * A new CachedFeatureFlags instance starts with every field null and reads each flag afresh on
     * first use.
     */
    override fun commonTestFlag(): Boolean {
        var cached = cachedCommonTestFlag
        if (cached == null) {
            cached = ReactNativeFeatureFlagsCxxInterop.commonTestFlag()
            cachedCommonTestFlag = cached
        }
        return cached
    }

    /**
     * Storing the result before returning means a second call takes the cached path and skips the
     * interop entirely.
     */
    override fun destroyFabricSurfacesInReactInstanceManager(): Boolean {
        var cached = cachedDestroyFabricSurfacesInReactInstanceManager
        if (cached == null) {
            cached = ReactNativeFeatureFlagsCxxInterop.destroyFabricSurfacesInReactInstanceManager()
            cachedDestroyFabricSurfacesInReactInstanceManager = cached
        }
        return cached
    }

    override fun enableBackgroundExecutor(): Boolean {
        var cached = cachedEnableBackgroundExecutor
        if (cached == null) {
            cached = ReactNativeFeatureFlagsCxxInterop.enableBackgroundExecutor()
            cachedEnableBackgroundExecutor = cached
        }
        return cached
    }

    /**
     * Reached from FeatureFlags.isCustomDrawOrderFabricEnabled, whose provider is a
     * CachedFeatureFlags by default.
     */
    override fun enableCustomDrawOrderFabric(): Boolean {
        var cached = cachedEnableCustomDrawOrderFabric
        if (cached == null) {
            cached = ReactNativeFeatureFlagsCxxInterop.enableCustomDrawOrderFabric()
            cachedEnableCustomDrawOrderFabric = cached
        }
        return cached
    }

    /**
     * Backs FeatureFlags.isFixForClippedSubviewsCrashEnabled through the same provider.
     */
    override fun enableFixForClippedSubviewsCrash(): Boolean {
        var cached = cachedEnableFixForClippedSubviewsCrash
        if (cached == null) {
            cached = ReactNativeFeatureFlagsCxxInterop.enableFixForClippedSubviewsCrash()
            cachedEnableFixForClippedSubviewsCrash = cached
        }
        return cached
    }

    /**
     * Each getter touches only its own field, so the order in which flags are first read does not
     * matter.
     */
    override fun enableMicrotasks(): Boolean {
        var cached = cachedEnableMicrotasks
        if (cached == null) {
            cached = ReactNativeFeatureFlagsCxxInterop.enableMicrotasks()
            cachedEnableMicrotasks = cached
        }
        return cached
    }

    /**
     * Backs FeatureFlags.isSpannableBuildingUnificationEnabled through the same provider.
     */
    override fun enableSpannableBuildingUnification(): Boolean {
        var cached = cachedEnableSpannableBuildingUnification
        if (cached == null) {
            cached = ReactNativeFeatureFlagsCxxInterop.enableSpannableBuildingUnification()
            cachedEnableSpannableBuildingUnification = cached
        }
        return cached
    }

    override fun inspectorEnableCxxInspectorPackagerConnection(): Boolean {
        var cached = cachedInspectorEnableCxxInspectorPackagerConnection
        if (cached == null) {
            cached = ReactNativeFeatureFlagsCxxInterop.inspectorEnableCxxInspectorPackagerConnection()
            cachedInspectorEnableCxxInspectorPackagerConnection = cached
        }
        return cached
    }

    override fun inspectorEnableModernCDPRegistry(): Boolean {
        var cached = cachedInspectorEnableModernCDPRegistry
        if (cached == null) {
            cached = ReactNativeFeatureFlagsCxxInterop.inspectorEnableModernCDPRegistry()
            cachedInspectorEnableModernCDPRegistry = cached
        }
        return cached
    }

    override fun useModernRuntimeScheduler(): Boolean {
        var cached = cachedUseModernRuntimeScheduler
        if (cached == null) {
            cached = ReactNativeFeatureFlagsCxxInterop.useModernRuntimeScheduler()
            cachedUseModernRuntimeScheduler = cached
        }
        return cached
    }
}
