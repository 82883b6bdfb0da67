/*
 * Runs queued work one item at a time per target object. run executes the subclass work, then the
 * main thread removes the finished item from the queue kept in A.b under the target's hash code
 * and starts the next one on A.c.
 */
package com.inmobi.media

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

abstract class I1(referrenceObj: Any?) : Runnable {
    private val handler = Handler(Looper.getMainLooper())
    private val tag = I1::class.java.simpleName
    /**
     * Held weakly so a queued runnable does not keep its target alive; once the target is
     * collected, scheduleNext stops the chain.
     */
    private val reference = WeakReference(referrenceObj)

    final override fun run() {
        try {
            execute()
        } finally {
            // In finally so the next queued item still starts when execute throws.
            scheduleNext()
        }
    }

    fun scheduleNext() {
        handler.post {
            // Drop the finished runnable and start the next one queued for the same object
            val ref = reference.get() ?: return@post
            val hashCode = ref.hashCode()
            try {
                val queue = A.b.get(hashCode)
                if (queue != null) {
                    // Assumes the head of the queue is the runnable that just finished.
                    queue.poll()
                    val next = queue.peek()
                    if (queue.size > 0 && next != null) {
                        try {
                            A.c.execute(next)
                        } catch (e: OutOfMemoryError) {
                            next.onOutOfMemory()
                        }
                    }
                    if (queue.size == 0) {
                        A.b.remove(hashCode)
                    }
                }
            } catch (e: Exception) {
                Y5.d.a(C5.a(e, "event"))
            }
        }
    }

    abstract fun execute()

    open fun onOutOfMemory() {
        n7.a(1, tag, "Could not execute runnable due to OutOfMemory.")
        val outRef = reference.get() ?: return
        // Discards every remaining item queued for this target, not just this one.
        A.b.remove(outRef.hashCode())
    }
}
