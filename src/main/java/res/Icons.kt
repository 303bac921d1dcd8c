package res

import com.beltaro.R

/**
 * Drawable resource ids the code refers to by name.
 */
object Icons {
    /** Small icon of push notifications: a plain placeholder (a solid circle) until the real art exists. */
    val notificationIcon: Int = R.drawable.ic_notification
}
