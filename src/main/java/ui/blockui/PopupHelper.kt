package ui.blockui

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/**
 * Native dialogs that JavaScript opens through WifiReactActivity.dispatchAction.
 */
object PopupHelper {

    /**
     * A message with a single OK button.
     */
    fun showMessage(activity: Activity, title: String?, message: String?) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * A message with a text field that starts with initValue, and OK and Cancel buttons.
     */
    fun showEditDialog(activity: Activity, title: String?, message: String?, initValue: String?) {
        val input = EditText(activity)
        input.setText(initValue)
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setView(input)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
