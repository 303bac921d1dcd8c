package resources

import com.beltaro.R

/**
 * String resource ids the code refers to by name.
 */
object StringResources {
    val notificationDialogTitle: Int = R.string.notification_dialog_title
    val notificationDialogMessage: Int = R.string.notification_dialog_message
    val notificationDialogSettings: Int = R.string.notification_dialog_settings
    val notificationDialogLater: Int = R.string.notification_dialog_later

    /** Host name shown for a blocked client whose name is not known. */
    val defaultClientHostName: Int = R.string.default_client_host_name
}
