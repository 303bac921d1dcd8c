package res

/**
 * Drawable resource ids the code refers to by name.
 */
object Icons {
    /** Small icon of push notifications: a framework icon, as the app ships no icon of its own. */
    val notificationIcon: Int = android.R.drawable.stat_notify_sync
}
