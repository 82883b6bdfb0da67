/*
 * Robolectric tests for running the queued steps of one owner. The steps sit in a queue stored in
 * A.b under the owner's hash code. The tests check the order the steps run in and that the entry
 * is gone afterwards.
 */
package com.inmobi.media

import android.os.Looper.getMainLooper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue

@RunWith(RobolectricTestRunner::class)
class I1Test {
    /**
     * Synchronized so that adds from whatever thread runs a step are not lost.
     */
    private val ran = Collections.synchronizedList(mutableListOf<String>())

    private inner class Step(owner: Any, private val name: String) : I1(owner) {
        override fun execute() {
            ran.add(name)
        }
    }

    /**
     * Idles the main looper every 5 ms until the condition holds or 5 s pass; on timeout it simply
     * returns, and the assertions that follow then fail.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun runsQueuedRunnablesInOrderAndRemovesTheEntry() {
        val owner = Any()
        val steps = listOf("first", "second", "third").map { Step(owner, it) }
        A.b[owner.hashCode()] = ConcurrentLinkedQueue(steps)
        A.c.execute(steps[0])

        idleUntil { A.b[owner.hashCode()] == null }

        assertEquals(listOf("first", "second", "third"), ran)
        assertNull(A.b[owner.hashCode()])
    }

    @Test
    fun outOfMemoryDropsEveryRunnableStillQueued() {
        val owner = Any()
        val steps = listOf("first", "second").map { Step(owner, it) }
        A.b[owner.hashCode()] = ConcurrentLinkedQueue(steps)

        // The test expects onOutOfMemory on any queued step to clear the owner's whole entry, so
        // running the first step afterwards runs only that step.
        steps[1].onOutOfMemory()
        steps[0].run()
        shadowOf(getMainLooper()).idle()

        assertNull(A.b[owner.hashCode()])
        assertEquals(listOf("first"), ran)
    }
}
