/*
 * Builds a Thread whose run calls the given block, applies any supplied settings, then starts it
 * unless start is false.
 */
package app.threads

object ThreadHelper {
    @JvmStatic
    fun createThread(
        start: Boolean = true,
        daemon: Boolean = false,
        classLoader: ClassLoader? = null,
        name: String? = null,
        priority: Int = -1,
        block: () -> Unit,
    ): Thread = object : Thread() {
        override fun run() {
            block()
        }
    }.also {
        if (daemon) it.isDaemon = true
        // Zero or below, including the default -1, keeps the inherited priority.
        if (priority > 0) {
            it.priority = priority
        }
        if (name != null) {
            it.name = name
        }
        if (classLoader != null) {
            it.contextClassLoader = classLoader
        }

        // Starting last matters, since daemon status cannot change once running.
        if (start) {
            it.start()
        }
    }
}
