package app.galvitia.widget.model

/**
 * The task that the clean call marked done.
 */
data class CleanReponse(val id: String)
