/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * events to JavaScript. Here there is no JavaScript engine: each emitted event goes to the listener
 * that the host sets (the example prints them).
 */
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

import java.util.function.BiConsumer;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }

    private static volatile BiConsumer<String, Object> eventListener = (name, data) -> { };

    public static void setEventListener(BiConsumer<String, Object> listener) {
        eventListener = listener;
    }

    /** The emitter that ReactContext.getJSModule hands out. */
    public static RCTDeviceEventEmitter emitter() {
        return (name, data) -> eventListener.accept(name, data);
    }
}
