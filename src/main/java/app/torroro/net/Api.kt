/*
 * Builds one shared Retrofit client and wraps each backend call in a function that never lets a
 * failure escape: failures come back as null, false or status 599 instead. Every call goes through
 * `Api.svc`, which reuses the cached service until the configured base URL changes. The service's
 * interceptor reads the sign-in token on every request. The URI upload copies the content into a
 * temporary cache file, deletes it on every path, and leaves a readable message in
 * `Api.lastUploadError` for the UI. The note-creation functions check the sign-in state before
 * sending anything.
 */
package app.torroro.net

import android.content.Context
import android.net.Uri
import android.util.Log
import app.torroro.util.Auth
import com.squareup.moshi.Moshi
import java.io.File
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.CancellationException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The backend's Retrofit service. It is built for the current ApiConfig.SERVER_API_BASE_URL and
 * rebuilt when that setting changes; every request carries the user agent and, when signed in,
 * the user's ID token.
 */
object Api {
    /**
     * Volatile so that a value written by the upload coroutine is visible to another thread that
     * reads it afterwards. Only `uploadImageFromUri` writes it. The file-based upload leaves it
     * unchanged.
     */
    @Volatile
    var lastUploadError: String? = null

    /**
     * Holds the base URL a service was built for, paired with that service. It is read and
     * replaced only inside the synchronized getter.
     */
    private var built: Pair<String, TorroroApi>? = null

    val svc: TorroroApi
        /**
         * Synchronized so that callers asking at the same moment cannot each build and store their
         * own service.
         */
        @Synchronized get() {
            val base = ApiConfig.SERVER_API_BASE_URL
            // Returns the cached service while the base URL is unchanged. Any change builds a new
            // client and service.
            built?.let { (b, s) -> if (b == base) return s }
            val http = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val req = chain.request().newBuilder().header("User-Agent", NetHeaders.userAgent)
                    // The token is read when each request is sent, not when the client is built,
                    // so a later sign-in takes effect without a rebuild. With no token, no
                    // Authorization header is added.
                    Auth.idToken?.let { req.header("Authorization", "Bearer $it") }
                    chain.proceed(req.build())
                }
                .build()
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val s = Retrofit.Builder()
                .baseUrl(base)
                .client(http)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(TorroroApi::class.java)
            built = base to s
            return s
        }
}

/**
 * The URL is plain string concatenation without encoding. Doubles use `toString`, so 59.3 becomes
 * "59.3".
 */
fun imageUrl(imageId: Long, noteId: Long, lat: Double, lon: Double): String =
    "${ApiConfig.SERVER_API_BASE_URL}get_image.php?id=$imageId&note=$noteId&lat=$lat&lon=$lon"

suspend fun fetchNearby(
    lat: Double, lon: Double, radiusMeters: Int, sinceMs: Long, lastEtag: String? = null, limit: Int = 200
): NearbyResult {
    return try {
        val resp = Api.svc.nearby(lat, lon, radiusMeters, sinceMs, limit, lastEtag)
        // If the response has no ETag header, the previous ETag is kept for the next request.
        val newEtag = resp.headers()["ETag"] ?: lastEtag
        // A non-success code gives an empty list, so callers must tell a 304 from a real error by
        // the code.
        if (!resp.isSuccessful) return NearbyResult(resp.code(), emptyList(), newEtag)
        NearbyResult(resp.code(), resp.body().orEmpty(), newEtag)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates instead of turning into 599.
        throw e
    } catch (_: Throwable) {
        // 599 is returned for every thrown failure but cancellation, and the previous ETag is kept
        // so the next call can still send it.
        NearbyResult(599, emptyList(), lastEtag)
    }
}

suspend fun uploadImageFromUri(context: Context, uri: Uri, lat: Double, lon: Double): Long? {
    // Cleared first so a stale message is not shown. A null result while this stays null means no
    // server message was available, for example after an exception.
    Api.lastUploadError = null
    val resolver = context.contentResolver
    val ct = resolver.getType(uri) ?: "application/octet-stream"
    val tmp = try {
        // If the temporary file cannot be created, the function returns before the try block, so
        // there is nothing to delete.
        File.createTempFile("Torroro_up", ".bin", context.cacheDir)
    } catch (_: Throwable) {
        return null
    }
    return try {
        // The elvis operator fires only when `openInputStream` returns null. The copy uses an 8
        // KiB buffer, and the finally block still deletes the file.
        resolver.openInputStream(uri)?.use { ins -> tmp.outputStream().use { outs -> ins.copyTo(outs, 8 * 1024) } }
            ?: return null

        // The part's filename comes from the MIME type. For example, "image/webp" gives upload.img
        // and anything non-image gives upload.bin.
        val filename = when {
            ct.equals("image/jpeg", true) || ct.equals("image/jpg", true) -> "upload.jpg"
            ct.equals("image/png", true)  -> "upload.png"
            ct.startsWith("image/")       -> "upload.img"
            else                          -> "upload.bin"
        }

        val body = MultipartBody.Part.createFormData(
            "image", filename, tmp.asRequestBody(ct.toMediaTypeOrNull())
        )
        val latBody = lat.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val lonBody = lon.toString().toRequestBody("text/plain".toMediaTypeOrNull())

        // Any thrown error, cancellation included, is logged and returns null with
        // `lastUploadError` left null.
        val resp = try {
            Api.svc.uploadImage(body, latBody, lonBody)
        } catch (t: Throwable) {
            Log.d("Torroro", "uploadImage exception: ${t.message}")
            return null
        }

        Log.d("Torroro", "uploadImage code=${resp.code()} body=${resp.body()}")
        if (!resp.isSuccessful) {
            val err = resp.errorBody()?.string()
            Log.d("Torroro", "uploadImage FAIL code=${resp.code()} err=$err")
            // Prefers the server's parsed message and otherwise falls back to a generic message
            // that includes the HTTP code.
            Api.lastUploadError =
                extractApiErrorMessage(err)
                    ?: "Uppladdningen misslyckades (kod ${resp.code()})."
            return null
        }
        val b = resp.body() ?: return null
        Api.lastUploadError = null
        // A Boolean is used as is, a number counts as success when its `toInt` value is nonzero
        // (0.5 counts as failure), and a string counts only when it is "true", "1" or "ok",
        // ignoring case.
        val ok = when (val v = b.ok) {
            is Boolean -> v
            is Number  -> v.toInt() != 0
            is String  -> v.equals("true", true) || v == "1" || v.equals("ok", true)
            else       -> true // a missing ok field counts as success
        }
        if (!ok) return null
        b.imageId
    } finally {
        // Runs on every path once the file exists, including early returns and exceptions inside
        // the try block.
        tmp.delete()
    }
}

/**
 * Follows the same request and ok checks as the URI variant, but sends the caller's file directly
 * and never sets `lastUploadError`. JPEG and PNG uploads keep the file's own name only when it
 * contains a dot. Other image types always keep it.
 */
suspend fun uploadImageFromFile(context: Context, file: File, mimeHint: String?, lat: Double, lon: Double): Long? {
    val ct = mimeHint ?: "application/octet-stream"
    val filename = when {
        ct.equals("image/jpeg", true) || ct.equals("image/jpg", true) ->
            if (file.name.contains('.')) file.name else "upload.jpg"
        ct.equals("image/png", true) ->
            if (file.name.contains('.')) file.name else "upload.png"
        ct.startsWith("image/") -> file.name
        else -> if (file.name.contains('.')) file.name else "upload.bin"
    }

    val body = MultipartBody.Part.createFormData(
        "image", filename, file.asRequestBody(ct.toMediaTypeOrNull())
    )
    val latBody = lat.toString().toRequestBody("text/plain".toMediaTypeOrNull())
    val lonBody = lon.toString().toRequestBody("text/plain".toMediaTypeOrNull())

    val resp = try {
        Api.svc.uploadImage(body, latBody, lonBody)
    } catch (t: Throwable) {
        Log.d("Torroro", "uploadImage(file) exception: ${t.message}")
        return null
    }
    Log.d("Torroro", "uploadImage(file) code=${resp.code()} body=${resp.body()}")
    if (!resp.isSuccessful) {
        val err = resp.errorBody()?.string()
        Log.d("Torroro", "uploadImage(file) FAIL code=${resp.code()} err=$err")
        return null
    }
    val b = resp.body() ?: return null
    val ok = when (val v = b.ok) {
        is Boolean -> v
        is Number  -> v.toInt() != 0
        is String  -> v.equals("true", true) || v == "1" || v.equals("ok", true)
        else       -> true // a missing ok field counts as success
    }
    if (!ok) return null
    return b.imageId
}

suspend fun createNote(
    lat: Double,
    lon: Double,
    text: String,
    createdAt: Long,
    clientRequestId: String?
): Boolean {
    val token = Auth.idToken
    val userId = Auth.userId
    // The token is only checked for presence here. The interceptor reads it again to set the
    // header.
    if (token == null || userId == null) return false

    val body = CreateBody(
        lat = lat,
        lon = lon,
        text = text,
        clientCreatedAt = createdAt,
        userId = userId,
        clientRequestId = clientRequestId
    )

    val resp = try {
        // `clientRequestId` is sent both inside the body and as a separate argument to the call.
        Api.svc.create(body, clientRequestId)
    } catch (_: Throwable) {
        return false
    }

    if (!resp.isSuccessful) return false
    val b = resp.body()
    // Only a Boolean true counts as success here. A numeric or string ok value, or a missing one,
    // counts as failure, unlike in `createNoteDoc`.
    return b?.get("ok") == true
}

suspend fun createNoteDoc(
    lat: Double,
    lon: Double,
    title: String,
    body: String,
    imageId: Long?,
    radiusM: Int,
    createdAt: Long,
    clientRequestId: String?
): Boolean {
    val token = Auth.idToken
    val userId = Auth.userId
    if (token == null || userId == null) return false

    val docBody = CreateDocBody(
        lat = lat,
        lon = lon,
        title = title,
        text = body,
        documentImageId = imageId,
        radiusM = radiusM,
        clientCreatedAt = createdAt,
        userId = userId,
        clientRequestId = clientRequestId
    )

    val resp = try {
        Api.svc.createDoc(docBody, clientRequestId)
    } catch (_: Throwable) {
        return false
    }

    if (!resp.isSuccessful) return false
    val b = resp.body()
    // A missing body or a missing ok field falls into the else branch and counts as success.
    return when (val v = b?.get("ok")) {
        is Boolean -> v
        is Number  -> v.toInt() != 0
        is String  -> v.equals("true", true) || v == "1" || v.equals("ok", true)
        else       -> true
    }
}

/**
 * Every thrown error and every non-success response gives null, and the details are logged.
 */
suspend fun fetchNoteDetail(id: Long, lat: Double, lon: Double): NoteDetailDTO? {
    return try {
        val resp = Api.svc.getNote(NoteDetailBody(id, lat, lon))
        Log.d("Torroro", "get_note code=${resp.code()} ok=${resp.isSuccessful}")
        if (!resp.isSuccessful) {
            val err = resp.errorBody()?.string()
            Log.d("Torroro", "get_note err=$err")
            null
        } else resp.body()
    } catch (t: Throwable) {
        Log.d("Torroro", "get_note exception: ${t.message}")
        null
    }
}

/**
 * Returns null for blank or unparsable text, so the caller falls back to its generic message.
 */
private fun extractApiErrorMessage(raw: String?): String? {
    val text = raw?.takeIf { it.isNotBlank() } ?: return null
    return try {
        val moshi = Moshi.Builder().build()
        val adapter = moshi.adapter(ApiErr::class.java)
        val parsed = adapter.fromJson(text)
        when {
            // For a "file_too_large" error it shows the `max` text verbatim when present,
            // otherwise `maxBytes` divided by 1,048,576 (5242880 shows as 5 MB), otherwise a
            // message without a limit.
            parsed?.error.equals("file_too_large", ignoreCase = true) -> {
                parsed?.max?.let { "Bilden är för stor. Max $it." }
                    ?: parsed?.maxBytes?.let { "Bilden är för stor. Max ${it / (1024 * 1024)} MB." }
                    ?: "Bilden är för stor."
            }
            // A blank error field gives null rather than an empty message, so the caller's
            // fallback is used.
            parsed?.error.isNullOrBlank() -> null
            else -> parsed?.error
        }
    } catch (_: Exception) {
        null
    }
}
