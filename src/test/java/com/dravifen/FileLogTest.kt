package com.dravifen

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileLogTest {

    @Test
    fun exportedLogHoldsEveryLineInOrderAfterRotation() {
        val context = RuntimeEnvironment.getApplication()
        ShadowStatFs.registerStats(context.filesDir, 100_000, 100_000, 100_000)
        CiscoLogger.init(context, isLogEnable = false, isFileLogEnable = true)

        val filler = "x".repeat(3000)
        // About 1.2 million characters in all, enough to fill the current file and move on to
        // numbered ones.
        repeat(400) { CiscoLogger.logInfo("T", "line $it $filler") }
        val current = File(LogFiles.getCurrentLogPath())
        val deadline = System.currentTimeMillis() + 20_000
        while (!(current.exists() && current.readText().contains("line 399 ")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }

        assertTrue(File(LogFiles.getLogFilePath(1)).exists())
        val merged = File(CiscoLogger.exportLogs()).readText()
        // Takes the line numbers in the order they appear in the merged export.
        val lines = Regex("I/T: line (\\d+) ").findAll(merged).map { it.groupValues[1].toInt() }.toList()
        assertEquals((0 until 400).toList(), lines)
    }
}
