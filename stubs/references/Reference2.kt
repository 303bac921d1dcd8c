/*
 * Stand-in for the shared reference of the image-decoding code that reporting.ErrorListener is told
 * about. Nothing calls a member of it.
 */
package references

class Reference2<T>
