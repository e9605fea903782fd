package app.galvitia.widget.model

/**
 * Today's schedule as the API answers it.
 */
data class Schedule(val tasks: List<Task>)

data class Task(val id: String, val name: String, val effort: Int, val room: Room)

data class Room(val id: String, val name: String)
