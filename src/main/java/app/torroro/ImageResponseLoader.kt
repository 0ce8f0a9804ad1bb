package app.torroro

import app.torroro.net.Api
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Fetches the image response for [fullUrl], returning null on any failure.
 */
suspend fun loadImageResponse(fullUrl: String): Response<ResponseBody>? =
    runCatching { Api.svc.getImageStream(fullUrl) }.getOrNull()
