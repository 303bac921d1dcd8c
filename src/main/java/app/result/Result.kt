package app.result

/**
 * Holds either a value or a Throwable; base accessors return null, so either side can be read
 * without casting.
 */
sealed class Result<out V, out E : Throwable> {

    open fun value(): V? = null

    open fun error(): E? = null

    class Success<out V>(private val value: V) : Result<V, Nothing>() {
        override fun value(): V = value

        private val state = ResultState.Success
        fun getSuccessValue(): V = value()

        override fun toString(): String {
            return "[Success: ${this.value()}]"
        }

        /**
         * Compares only the wrapped values, so the type argument plays no part.
         */
        override fun equals(other: Any?): Boolean =
            when (other) {
                is Success<*> -> value == other.value
                else -> false
            }

        override fun hashCode(): Int = value().hashCode()
    }

    class Failure<out E : Throwable>(private val error: E) : Result<Nothing, E>() {
        override fun error(): E = error

        private val state = ResultState.Failure
        fun getFailureError(): E = error()

        override fun toString(): String {
            return "[Failure: ${this.error()}]"
        }

        /**
         * Uses the error's equals, which for a Throwable without an override means the same
         * instance.
         */
        override fun equals(other: Any?): Boolean =
            when (other) {
                is Failure<*> -> error == other.error
                else -> false
            }

        override fun hashCode(): Int = error.hashCode()
    }

    companion object{
        fun <V> success(value: V) = Success(value)
        fun <E: Throwable> failure(throwable: E) = Failure(throwable)
    }
}
