/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * the layout node type named by view managers.
 */
package com.facebook.react.uimanager;

public interface ReactShadowNode<T extends ReactShadowNode> {
}
