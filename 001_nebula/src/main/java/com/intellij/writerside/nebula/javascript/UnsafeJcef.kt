/*
 * Blocks the event dispatch thread until a future completes or a time limit passes, while still
 * running queued invocation events so that work posted to the EDT during the wait can go ahead.
 * The loop polls the future in 100 ms slices and drains the IDE event queue between slices. Both
 * steps must run on the EDT, and draining also asserts that no write action is held.
 */
package com.intellij.writerside.nebula.javascript

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import java.awt.event.InvocationEvent
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Waits for the [promise] up to [time] dispatching invocation events in the EDT.
 */
@ManuallyDispatchingEdtEventsForJcef
fun <T> waitForPromiseWhileDispatchingEventQueue(promise: CompletableFuture<T>, time: Long, unit: TimeUnit): T? {
    ApplicationManager.getApplication().assertIsDispatchThread()

    val waitTimeMillis = TimeUnit.MILLISECONDS.convert(time, unit)
    val start = System.currentTimeMillis()
    while (System.currentTimeMillis() - start < waitTimeMillis) {
        try {
            val nextTry = promise.get(100, TimeUnit.MILLISECONDS)
            // A future that completes with null counts as no result, so polling goes on until the
            // time limit and the function then returns null.
            if (nextTry != null) {
                return nextTry
            }
        } catch (ignored: TimeoutException) {
        }
        dispatchAllInvocationEventsInIdeEventQueue()
    }

    return null
}

private fun dispatchAllInvocationEventsInIdeEventQueue() {
    assertDispatchThreadWithoutWriteAccess()
    val eventQueue = IdeEventQueue.getInstance()
    while (eventQueue.peekEvent() != null) {
        // Every event is taken off the queue, but only invocation events are dispatched here.
        when (val event = eventQueue.getNextEvent()) {
            is InvocationEvent -> {
                LOG.debug { "unsafeJcef: dispatching event: $event" }
                eventQueue.dispatchEvent(event)
                LOG.debug { "unsafeJcef: finished dispatching event: $event" }
            }
        }
    }
}

private fun assertDispatchThreadWithoutWriteAccess() {
    val application = ApplicationManager.getApplication()
    assert(!application.isWriteAccessAllowed) { "do not wait under write action to avoid possible deadlock" }
    application.assertIsDispatchThread()
}

private val LOG by lazy { Logger.getInstance(JsLibrary::class.java) }
