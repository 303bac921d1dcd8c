package host

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** One start of the app: boots it under Robolectric and plays the scenario file named by "scenario". */
@RunWith(RobolectricTestRunner::class)
class ScenarioProcess {

    @Test
    fun run() {
        assertTrue("a step's expected output is missing", Scenario(File(System.getProperty("scenario"))).run())
    }
}
