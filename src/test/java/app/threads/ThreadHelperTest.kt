/*
 * Checks ThreadHelper.createThread: given options are applied and the thread started, while start
 * = false leaves a non-daemon NEW thread at the caller's priority.
 */
package app.threads

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ThreadHelperTest {
    @Test
    fun createsAThreadSoSetAndStartsItUnlessAskedNot() {
        val ran = CountDownLatch(1)
        val thread = ThreadHelper.createThread(daemon = true, name = "worker", priority = Thread.MAX_PRIORITY) { ran.countDown() }
        // The latch proves the block ran; waiting at most 5 s keeps a failure from hanging the
        // test.
        assertTrue(ran.await(5, TimeUnit.SECONDS))
        assertEquals(listOf("worker", true, Thread.MAX_PRIORITY), listOf(thread.name, thread.isDaemon, thread.priority))

        val idle = ThreadHelper.createThread(start = false) { }
        assertEquals(Thread.State.NEW, idle.state)
        assertFalse(idle.isDaemon)
        assertEquals(Thread.currentThread().priority, idle.priority)
    }
}
