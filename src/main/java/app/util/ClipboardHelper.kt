package app.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.core.content.ContextCompat

class ClipboardHelper {
    companion object {
        /**
         * If the clipboard service is unavailable, it is null and the copy is silently skipped.
         */
        fun copyToClipboard(label: String, text: String, context: Context) {
            // Get the ClipboardManager system service
            val clipboard = ContextCompat.getSystemService(context, ClipboardManager::class.java)

            // Create a new clip with the provided label and text
            val clip = ClipData.newPlainText(label, text)

            // Set the clip to the clipboard
            clipboard?.setPrimaryClip(clip)
        }
    }
}
