package host

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.Parameterized
import java.io.File

/**
 * The start: runs each scenario file named by the system property "scenario" (comma-separated) in
 * a process of its own, as each start of the app is one process: [ScenarioProcess] boots the app
 * under Robolectric there and plays the scenario. The JSON lines it prints are passed on as they come.
 */
@RunWith(Parameterized::class)
open class ScenarioRunner(private val file: File) {

    @Test
    fun run() {
        val command = listOf(
            File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            "-Drobolectric.usePreinstrumentedJars=false", "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-Dscenario=" + file.absolutePath, "org.junit.runner.JUnitCore", ScenarioProcess::class.java.name
        )
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = StringBuilder()
        process.inputStream.bufferedReader().forEachLine { line ->
            output.appendLine(line)
            // JUnit's progress dot may come first on a line
            line.indexOf("{\"step\"").let { if (it >= 0) println(line.substring(it)) }
        }
        assertEquals("$file did not print what it expects:\n$output", 0, process.waitFor())
    }

    companion object {
        @JvmStatic
        @Parameterized.Parameters(name = "{0}")
        fun scenarios(): List<Array<Any>> =
            System.getProperty("scenario", "").split(',').filter { it.isNotBlank() }.map { arrayOf<Any>(File(it)) }
    }
}
