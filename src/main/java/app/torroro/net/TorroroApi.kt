/*
 * Declares the Retrofit endpoints for the note service: nearby listing, single-note lookup, two
 * creation shapes, image upload and raw image download. Each call suspends and returns a Response,
 * so callers inspect status codes themselves instead of catching HTTP errors.
 */
package app.torroro.net

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

interface TorroroApi {

    /**
     * A stored ETag in If-None-Match lets the server reply 304; Retrofit omits the header when
     * null.
     */
    @GET("nearby.php")
    suspend fun nearby(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("r") radiusMeters: Int,
        @Query("since") sinceMs: Long = 0,
        @Query("limit") limit: Int = 200,
        @Header("If-None-Match") etag: String? = null
    ): Response<List<NoteDTO>>

    @POST("get_note.php")
    suspend fun getNote(@Body body: NoteDetailBody): Response<NoteDetailDTO>

    @POST("create.php")
    suspend fun create(
        @Body body: CreateBody,
        @Header("X-Idempotency-Key") idempotencyKey: String? = null
    ): Response<Map<String, Any?>>

    @POST("create.php")
    suspend fun createDoc(
        @Body body: CreateDocBody,
        @Header("X-Idempotency-Key") idempotencyKey: String? = null
    ): Response<Map<String, Any?>>

    @Multipart
    @POST("upload_image.php")
    suspend fun uploadImage(
        @Part image: MultipartBody.Part,
        @Part("lat") lat: RequestBody,
        @Part("lon") lon: RequestBody
    ): Response<UploadImageResp>

    @GET
    suspend fun getImageStream(@Url url: String): Response<ResponseBody>
}
