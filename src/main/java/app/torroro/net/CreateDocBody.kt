package app.torroro.net

/**
 * Defaults leave imageId, userId and clientRequestId null and radiusM at 20.
 */
data class CreateDocBody(
    val lat: Double,
    val lon: Double,
    val title: String,
    val body: String,
    val imageId: Long? = null,
    val radiusM: Int = 20,
    val createdAt: Long,
    val userId: String? = null,
    val clientRequestId: String? = null
)
