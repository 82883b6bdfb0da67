/*
 * Queues three I1 subclasses under one owner object in A.b and hands the first to A.c. It then
 * pumps Robolectric's paused main looper until the owner's entry leaves A.b or five seconds pass.
 * Finally it prints the recorded run order and whether the entry is still there.
 */
package com.inmobi.media

import android.os.Looper.getMainLooper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue

/** Queues three runnables for one object as the part's callers do, and prints the order they ran in. */
@RunWith(RobolectricTestRunner::class)
class ChainedRunnableExample {
    @Test
    fun run() {
        val owner = Any()
        // Synchronized because the runnables may add to it from A.c's pool threads while the test
        // thread later reads it.
        val order = Collections.synchronizedList(mutableListOf<String>())
        val runnables = (1..3).map { n ->
            object : I1(owner) {
                override fun execute() {
                    order.add("runnable $n on ${Thread.currentThread().name}")
                }
            }
        }
        // Keyed by owner.hashCode(), as A.b expects; the queue's head is the same runnable that is
        // handed to A.c next.
        A.b[owner.hashCode()] = ConcurrentLinkedQueue(runnables)
        A.c.execute(runnables.first())

        val end = System.currentTimeMillis() + 5000
        while (A.b.containsKey(owner.hashCode()) && System.currentTimeMillis() < end) {
            // Idling runs whatever was posted to the main looper, and the short sleep gives pool
            // threads time between passes.
            shadowOf(getMainLooper()).idle()
            Thread.sleep(5)
        }
        order.forEach { println("ran: $it") }
        println("entry for the object still in A.b: ${A.b.containsKey(owner.hashCode())}")
    }
}
