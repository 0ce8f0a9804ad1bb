package app.torroro.net

/**
 * Defaults leave documentImageId, userId and clientRequestId null and radiusM at 20.
 */
data class CreateDocBody(
    val lat: Double,
    val lon: Double,
    val title: String,
    val text: String,
    val documentImageId: Long? = null,
    val radiusM: Int = 20,
    val clientCreatedAt: Long,
    val userId: String? = null,
    val clientRequestId: String? = null
)
