/*
 * Gathers shared string constants: an API base address with relative request paths, and the action
 * names and extra keys around items, tasks and schedules.
 */
package app.galvitia.widget.model

object Constants {
    const val BASE_URL = "https://api.tidyhome.example"

    /**
     * Request paths begin with a slash and the base address has no trailing slash, so the two join
     * without a doubled separator.
     */
    const val LOGIN_URL = "/oauth/token"

    const val TODAY_SCHEDULES_URL = "/v1/profiles/me/today_schedule"

    const val ITEM_CLICK_ACTION = "ITEM_CLICK_ACTION"
    const val ITEM_ID_EXTRA = "ITEM_ID_EXTRA"
    const val PREMIUM_EXTRA = "PREMIUM_EXTRA"

    const val SEND_TASK = "ACTION_SEND_TASK"
    /**
     * The key strings here differ from the constant names.
     */
    const val ITEM_ID = "ITEM_ID_TO_SEND_TASK"
    const val ACTION_TYPE = "ACTION_TYPE"
    const val ITEM_TYPE = "ITEM_TYPE_TO_SEND_TASK"
    const val CONFIRM_ACTION = "CONFIRM_ACTION"
    const val CANCEL_ACTION = "CANCEL_ACTION"

    const val SCHEDULE_EXTRA = "SCHEDULE_EXTRA"
}
