/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * the context of a React instance: its native modules, its JavaScript modules and the resumed activity.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ReactContext extends ContextWrapper {
    private final Map<String, NativeModule> nativeModules = new ConcurrentHashMap<>();
    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public ReactContext(Context base) {
        super(base);
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return (T) DeviceEventManagerModule.emitter();
        }
        throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public void onHostPause(Activity activity) {
    }

    /**
     * A module registered twice under one name, or exporting two {@link ReactMethod}s under one JS name
     * (Java overloads), is an error, as in React Native.
     */
    public void addNativeModule(NativeModule module) {
        Set<String> methodNames = new HashSet<>();
        for (Method method : module.getClass().getMethods()) {
            if (method.isAnnotationPresent(ReactMethod.class) && !methodNames.add(method.getName())) {
                throw new IllegalArgumentException("Java Module " + module.getName() + " method name already registered: " + method.getName());
            }
        }
        if (nativeModules.putIfAbsent(module.getName(), module) != null) {
            throw new IllegalStateException("Native module " + module.getName() + " is registered twice");
        }
    }

    public NativeModule getNativeModule(String moduleName) {
        return nativeModules.get(moduleName);
    }

    public Collection<NativeModule> getNativeModules() {
        return nativeModules.values();
    }
}
