/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * the type of a native view's manager; the project registers none.
 */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C extends ReactShadowNode> {
}
