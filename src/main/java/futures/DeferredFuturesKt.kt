/*
 * Turns a coroutine Deferred into a Guava ListenableFuture. The adapter hands a completer to
 * attachCompleter, which registers a completion handler on the Deferred and forwards its value,
 * failure or cancellation to the future once it finishes.
 */
package futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Deferred
import java.util.concurrent.CancellationException

fun <T> Deferred<T>.asListenableFuture(
  tag: Any? = "Deferred.asListenableFuture"
): ListenableFuture<T> = CallbackToFutureAdapter.getFuture<T> {
  completer -> attachCompleter(deferred = this, completer = completer, tag = tag)
}

private fun <T> attachCompleter(
  deferred: Deferred<T>,
  completer: CallbackToFutureAdapter.Completer<T>,
  tag: Any?
): Any? {
  deferred.invokeOnCompletion { throwable ->
    if (throwable != null) {
      // A cancelled Deferred maps to a cancelled future rather than a failed one.
      if (throwable is CancellationException) {
        completer.setCancelled()
      } else {
        completer.setException(throwable)
      }
    } else {
      // This branch runs only with a null throwable, so the Deferred completed normally and
      // getCompleted returns its value.
      val completed = deferred.getCompleted()
      completer.set(completed)
    }
  }
  return tag
}
