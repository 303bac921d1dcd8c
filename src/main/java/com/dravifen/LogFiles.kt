package com.dravifen

import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogFiles {
    companion object LogFileHelper {
        /**
         * @return Gets the directory in which log could be stored. Or, returns "null" in case app does not has accessible directory
         */
        private fun getLogDirectory(): String? {
            val context = CiscoLogger.weakContext.get() ?: return null

            val outputPath = context.filesDir ?: return null

            // The trailing separator lets callers append a file name directly, giving
            // filesDir/folderName/name.
            return with(StringBuilder(130)) {
                append(outputPath.absolutePath)
                append(File.separator)
                append(CiscoLogger.folderName)
                append(File.separator)
                toString()
            }
        }

        /**
         * Return full paths of log files start with new.
         *
         * @return List[String] as full paths of log files
         */
        private fun getLogFilePaths(): List<String> {
            val paths = mutableListOf<String>()
            // Index 0 is the current log (see getCurrentLogPath), and index 1 is the other.
            for (i in 0 until 2) {
                paths.add(getLogFilePath(i))
            }
            return paths
        }

        /**
         * Return a name of log file.
         *
         * @param num :
         * Number-pattern of log file
         * @return String as log name
         */
        private fun getLogFileName(num: Int): String {
            return "SampleApp-$num.log"
        }

        /**
         * A time string format.
         *
         * @param time : Time in long
         * @return A time string format.
         */
        fun formatTime(time: Long): String {
            val date = Date(time)
            // A new formatter per call, since SimpleDateFormat instances are not thread-safe.
            // Locale.US keeps the digits ASCII whatever the device locale.
            val simpleDateFormat = SimpleDateFormat("yyyy MM dd HH:mm:ss", Locale.US)
            return simpleDateFormat.format(date).toString()
        }

        /**
         * @return Path of current log file
         */
        fun getCurrentLogPath(): String {
            return getLogDirectory() + getLogFileName(0)
        }

        /**
         * Check file length is down below ability of available space
         *
         * @param requiredSize : file size to check
         */
        fun hasSpaceFor(requiredSize: Double): Boolean {
            return (CiscoLogger.weakContext.get() ?: return false).let { context ->
                context.filesDir.path?.let { path ->
                    val stats = StatFs(path)
                    // Free bytes are available blocks times block size. The check is strictly
                    // less-than, so 1000 blocks of 4096 bytes refuse a request of exactly
                    // 4,096,000.
                    requiredSize < stats.availableBlocksLong * stats.blockSizeLong
                }
            } ?: false
        }

        /**
         * Returns file length (size)
         *
         * @param file : File to get size
         * @return Log file length
         */
        fun getFileSize(file: File): Int {
            // length() is a Long. toInt keeps only the low 32 bits, so sizes above 2,147,483,647
            // bytes come out wrong.
            return file.length().toInt()
        }

        /**
         * Return value of versionCode
         *
         * @return versionCode (int)
         */
        fun getVersionCode(): Int {
            // Returns -1 when the Context is gone. The signing flag only shapes the query;
            // versionCode alone is returned.
            return (CiscoLogger.weakContext.get() ?: return -1).let {
                val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    it.packageManager.getPackageInfo(it.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                } else {
                    @Suppress("DEPRECATION")
                    it.packageManager.getPackageInfo(it.packageName, PackageManager.GET_SIGNATURES)
                }
                @Suppress("DEPRECATION")
                packageInfo?.versionCode
            } ?: -1
        }

        /**
         * Return value of versionName
         *
         * @return versionName
         */
        fun getVersionName(): String? {
            return (CiscoLogger.weakContext.get() ?: return null).let {
                val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    it.packageManager.getPackageInfo(it.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                } else {
                    @Suppress("DEPRECATION")
                    it.packageManager.getPackageInfo(it.packageName, PackageManager.GET_SIGNATURES)
                }
                packageInfo?.versionName
            }
        }

        /**
         * Check if external storage is mounted on device or not
         *
         * @return true | false
         */
        fun isExternalStorageMounted(): Boolean {
            return (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED)
        }

        /**
         * Return full paths of log file by number-pattern.
         *
         * @param num : Number-pattern of log file
         * @return String as full path of log files
         */
        fun getLogFilePath(num: Int): String {
            return getLogDirectory() + getLogFileName(num)
        }

        fun mergeLogFiles(
            files: List<String> = getLogFilePaths(),
            destination: String = getLogDirectory() + "SampleApp" + ".log",
        ): String {
            // Creates or truncates the destination. With the default arguments it sits beside the
            // numbered inputs under another name, so it is never read while being written.
            // If it cannot be opened, nothing is merged and the path is returned as given.
            val output = try {
                PrintWriter(destination)
            } catch (e: FileNotFoundException) {
                return destination
            }

            // Reversed, so file 1 is written before file 0 and the current log ends up last.
            for (fileName in files.reversed()) {
                // Absent inputs are skipped. With none present, the result is an empty file.
                if (!File(fileName).exists()) {
                    continue
                }

                val reader = BufferedReader(FileReader(fileName))
                // println ends every line in the platform line separator, including a last line
                // that had none.
                reader.forEachLine { output.println(it) }
                reader.close()
            }

            output.flush()
            output.close()

            return destination
        }

    }
}
