/*
 * Sealed result type holding either a success value or a failure error. The base value() and
 * error() return null, so callers can read either without a type check. Each subclass compares and
 * hashes by its own payload only, and the factory companion builds both kinds.
 */
package app.result

sealed class Result<out V, out E : Throwable> {

    open fun value(): V? = null

    open fun error(): E? = null

    class Success<out V, out E : Throwable>(val value: V) : Result<V, E>() {
        override fun value(): V = value

        private val state = ResultState.Success
        val successValue: V get() = value()

        override fun toString(): String {
            return "[Success: ${this.value()}]"
        }

        /**
         * Type parameters are not checked: two Success instances with equal values are equal
         * whatever their error types.
         */
        override fun equals(other: Any?): Boolean =
            when (other) {
                is Success<*, *> -> value == other.value
                else -> false
            }

        override fun hashCode(): Int = value().hashCode()
    }

    class Failure<out V, out E : Throwable>(val error: E) : Result<V, E>() {
        override fun error(): E = error

        private val state = ResultState.Failure
        val failureError: E get() = error()

        override fun toString(): String {
            return "[Failure: ${this.error()}]"
        }

        override fun equals(other: Any?): Boolean =
            when (other) {
                is Failure<*, *> -> error == other.error
                else -> false
            }

        override fun hashCode(): Int = error.hashCode()
    }

    companion object factory {
        fun <V> success(value: V): Result<V, Nothing> = Success(value)
        fun <V, E : Throwable> failure(throwable: E): Result<V, E> = Failure(throwable)
        /**
         * Like failure, but the value type is fixed to Nothing, so by covariance the result fits
         * any Result<V, E>.
         */
        fun <E : Throwable> error(throwable: E): Result<Nothing, E> = Failure(throwable)
    }
}
