package host

import org.junit.runners.Parameterized
import java.io.File

/** Each job's scenario under examples/, run from the start as `./run` runs it: a step's expected output missing fails the job. */
class ExamplesTest(file: File) : ScenarioRunner(file) {

    companion object {
        @JvmStatic
        @Parameterized.Parameters(name = "{0}")
        fun scenarios(): List<Array<Any>> =
            File("examples").listFiles { f -> f.name.endsWith(".json") }!!.sorted().map { arrayOf<Any>(it) }
    }
}
