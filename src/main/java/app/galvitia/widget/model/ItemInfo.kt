package app.galvitia.widget.model

/**
 * One grid cell. type: 1 room header, 2 task, 3 landscape spacer, 4 no task, 5 not premium.
 */
data class ItemInfo(
    val itemName: String,
    val effort: Int,
    val type: Int,
    val id: String
)
