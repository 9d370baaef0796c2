package io.torbemex.slotcom

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * Starts the app in its host here, Robolectric, as README shows:
 * mvn test -Dtest=PortalRunner -Dmessages=FILE [-Dlink=URL] [-Dopen=URL]
 * Each line of FILE is a portal message: key, requestId and JSON data, separated by spaces. A
 * screen the app starts for a result is backed out of; -Dopen's link is opened after the messages.
 */
@RunWith(RobolectricTestRunner::class)
class PortalRunner {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val host = PortalHost()
        val handOff = host.start(System.getProperty("link")?.ifBlank { null })
        println(">> splash finished: ${host.splash.get().isFinishing}, started ${handOff.component?.className} with redeem=${handOff.getStringExtra("redeem")}")
        println(">> screen: ${host.screen()}")
        println(">> web view loads: ${shadowOf(host.webView).lastLoadedUrl}")
        host.scripts.forEach { println("<< $it") }
        val messages = System.getProperty("messages")?.let { File(it).readLines() }.orEmpty()
        messages.filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            println(">> message ${parts[0]} ${parts[1]} ${parts.getOrElse(2) { "{}" }}")
            try {
                host.send(parts[0], parts[1], parts.getOrElse(2) { "{}" }).forEach { println("<< $it") }
                host.backOut()?.let { screen ->
                    println(">> backed out of the screen started for a result: $screen")
                    host.settle().forEach { println("<< $it") }
                }
            } catch (e: Exception) {
                println("!! the bridge threw $e")
            }
        }
        System.getProperty("open")?.ifBlank { null }?.let { link ->
            println(">> link opened while the app runs: $link")
            host.open(link).forEach { println("<< $it") }
        }
        println(">> screen: ${host.screen()}, main screen finishing: ${host.main.get().isFinishing}")
    }
}
