package stubs.device

import com.zentania.app.DadaApp
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import kotlin.system.exitProcess

/**
 * The device stand-in's session: Robolectric creates DadaApp, the launcher opens MainActivity
 * against the stub server (system property `dada.server`), then one command a line is read from
 * standard input and what it changed is printed (see Phone.command and the README).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SignedApkVerifier::class, SignedApkVerifier.RealSigningInfo::class])
class DeviceSession {
    @Test
    fun run() {
        check(RuntimeEnvironment.getApplication() is DadaApp)
        val phone = Phone(System.getProperty("dada.server") ?: error("-Ddada.server is not set"))
        phone.launch()
        println(phone.show())
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine() ?: break
            if (line.trim() == "quit") break
            val before = phone.show().lines().toSet()
            val out = try {
                phone.command(line)
            } catch (e: Exception) {
                "error: ${e.message}"
            }
            // After a change, the lines of the state that are new.
            println(if (out == "ok") phone.show().lines().filter { it.isNotEmpty() && it !in before }.joinToString("\n").ifEmpty { "no change" } else out)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(DeviceSession::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
