package host

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import java.io.File

/**
 * Each job's scenario under examples/, run from the start as `./run` runs it: a step's expected
 * output missing fails the job.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class ExamplesTest(private val file: File) {

    @Test
    fun scenarioPrintsWhatItExpects() {
        assertTrue("a step's expected output is missing in $file", Scenario(file).run())
    }

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun scenarios(): List<Array<Any>> =
            File("examples").listFiles { f -> f.name.endsWith(".json") }!!.sorted().map { arrayOf<Any>(it) }
    }
}
