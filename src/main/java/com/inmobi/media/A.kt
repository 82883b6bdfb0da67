package com.inmobi.media

import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Holds the runnables queued per object: [b] maps an object's hashCode() to its queue of [I1]s, the head
 * being the one that runs now; [c] runs them.
 */
object A {
    @JvmField
    val b: ConcurrentHashMap<Int, Queue<I1>> = ConcurrentHashMap()

    @JvmField
    val c: Executor = Executors.newCachedThreadPool()
}
