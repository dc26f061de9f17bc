/*
 * Runs an action on the IO dispatcher through the processor's runAndConsume, passing along the
 * given location.
 */
package nebula.core.compiler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PayloadDeliverer.ThrowableProcessor.runCatchingWithIO(
    location: String,
    action: () -> Unit
) {
    withContext(Dispatchers.IO) {
        runAndConsume({ action() }, location)
    }
}
