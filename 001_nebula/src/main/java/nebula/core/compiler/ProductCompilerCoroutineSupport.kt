package nebula.core.compiler

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CompletableFuture
import java.util.function.Function
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import nebula.util.startup.StarterStopper
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.asCompletableFuture

/**
 * Runs the coroutine side of a compilation: the articles of a partition and the final delivery.
 */
@Service
class ProductCompilerCoroutineSupport {
    private val cs = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Processes the items one after another in list order; the next one starts when the previous one's
     * promise is done, failed or not. The result holds each item's value, null for a failed one.
     */
    fun <T, R> promiseAllProcessedInOrder(items: List<T>, processor: Function<T, out Promise<R>>): Promise<List<R?>> {
        val result = AsyncPromise<List<R?>>()
        cs.launch {
            val values = ArrayList<R?>(items.size)
            for (item in items) {
                val promise = try {
                    processor.apply(item)
                } catch (e: Throwable) {
                    LOG.warn("Cannot process $item", e)
                    null
                }
                // A rejected promise has been reported by its own handlers.
                values += try {
                    promise?.asCompletableFuture()?.await()
                } catch (e: Throwable) {
                    null
                }
            }
            result.setResult(values)
        }
        return result
    }

    /**
     * Writes the output files and runs the artifact builders, then completes the promise with true. A
     * failed delivery fails the promise and ends the run with -1.
     */
    fun scheduleCompilationResultsDelivery(finalizer: DeliveryFinalizer, promise: CompletableFuture<Boolean>, starter: StarterStopper) {
        cs.launch {
            try {
                finalizer.suspendDeliverCompilationResults()
                promise.complete(true)
            } catch (e: Throwable) {
                LOG.warn("Delivery failed", e)
                promise.completeExceptionally(e)
                starter.closeProjectAndExit(-1)
            }
        }
    }

    companion object {
        private val LOG = Logger.getInstance(ProductCompilerCoroutineSupport::class.java)

        @JvmStatic
        fun getInstance(): ProductCompilerCoroutineSupport =
            ApplicationManager.getApplication().getService(ProductCompilerCoroutineSupport::class.java)
    }
}
