package unnamed

import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.launch

fun <T> runBlocking(block: suspend CoroutineScope.() -> T): T {
    // Clear the interrupted flag of the calling thread before blocking on it
    Thread.interrupted()
    return kotlinx.coroutines.runBlocking {
        val dispatcher = coroutineContext[ContinuationInterceptor]!!
        val deferred = CompletableDeferred<T>()
        GlobalScope.launch(dispatcher, CoroutineStart.UNDISPATCHED) {
            deferred.completeWith(runCatching { block() })
        }

        while (!deferred.isCompleted) {
            try {
                return@runBlocking kotlinx.coroutines.runBlocking(dispatcher) {
                    deferred.await()
                }
            } catch (_: InterruptedException) {
                // Interrupted while waiting: wait again until the result is there
            }
        }
        deferred.getCompleted()
    }
}
