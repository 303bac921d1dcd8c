package app.util

import android.content.Context
import com.dravifen.CiscoLogger

/**
 * Utility class for reading asset files
 */
object AssetReader {

    /**
     * Loads an asset file and returns its contents as a string
     *
     * @param context The application context
     * @param fileName The name of the asset file to load (relative to the assets folder)
     * @return The contents of the file as a string, or null if the file couldn't be read
     */
    fun readAssetText(context: Context, fileName: String): String? {
        return try {
            // use closes the reader and its stream even when readText throws.
            context.assets.open(fileName)
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        } catch (e: Exception) {
            // Any failure, such as a missing asset, is logged and turned into null instead of
            // thrown.
            CiscoLogger.logCore.logError(AssetReader::class.java.simpleName,
                "loadAssertFileToString with error ${e}")
            null
        }
    }
}
