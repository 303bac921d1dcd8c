/*
 * Gives React Native one native module, the biometric prompt bridge, built on the context React
 * passes in. It adds no native views, since the view-manager list is empty.
 */
package nativebridge

import android.view.View
import com.beltaro.common.utility.biometricAuth.ReactNativeBiometricsAndroid
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the biometric prompt module ("ReactNativeBiometricsAndroid") with React Native. It
 * provides no view managers.
 */
class NativeBridgeReactPackage : ReactPackage {

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        return mutableListOf()
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        // Each call builds a new module on the context it is given. AppStartTest expects this
        // module's name exactly once across all packages.
        return mutableListOf(ReactNativeBiometricsAndroid(reactContext))
    }
}
