package res

import com.beltaro.R

/**
 * String array resource ids the code refers to by name.
 */
object StringArrays {
    /** One "%s" template per PushEventType entry, in the enum's order. */
    val stringArrayEventTexts: Int = R.array.push_event_texts
}
