/*
 * Names the two outcomes that match the two Result subclasses.
 */
package app.result

enum class ResultState {
    Success,Failure
}
