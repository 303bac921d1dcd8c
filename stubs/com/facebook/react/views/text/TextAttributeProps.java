/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * the text attributes of a text fragment (fragments.Fragment names the type). Nothing calls a member of it.
 */
package com.facebook.react.views.text;

public class TextAttributeProps {
}
