package host

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import java.io.File

/**
 * The start: boots the app under Robolectric as Android does and runs the scenario files named
 * by the system property "scenario" (comma-separated), each in a freshly started app.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class ScenarioRunner(private val file: File) {

    @Test
    fun run() {
        assertTrue("a step's expected output is missing", Scenario(file).run())
    }

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun scenarios(): List<Array<Any>> =
            System.getProperty("scenario", "").split(',').filter { it.isNotBlank() }.map { arrayOf<Any>(File(it)) }
    }
}
