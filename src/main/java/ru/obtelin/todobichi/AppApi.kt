/*
 * Talks to the server's job endpoints over OkHttp. Every call builds its request through
 * request(), which joins the base URL with the path and adds the device token header. All calls
 * except image() then go through execute(), which returns the body text or throws with the
 * server's detail message. Each public call is a suspend function that moves to Dispatchers.IO.
 * list, get and create turn the JSON into ScanJob objects, and create first reads the picked image
 * into memory and posts it as a multipart form.
 */
package ru.obtelin.todobichi

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class AppApi(context: Context) {
    private val client = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS).build()
    // The JVM property api.base.url, when set, points the app at another server (the stand-in here).
    private val base = (System.getProperty("api.base.url") ?: BuildConfig.API_BASE_URL).trimEnd('/')
    // Random per-device token, generated once and kept in preferences
    private val token: String = context.getSharedPreferences("device", Context.MODE_PRIVATE).run {
        // With no stored token, 32 random bytes become 64 lowercase hex characters, saved with
        // apply() so later instances reuse them.
        getString("token", null) ?: ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }.also { edit().putString("token", it).apply() }
    }

    private fun request(path: String) = Request.Builder().url("$base$path").header("X-Device-Token", token)
    private fun execute(request: Request): String = client.newCall(request).execute().use { r ->
        val body = r.body?.string().orEmpty()
        if (!r.isSuccessful) {
            // A body that is not JSON, or that lacks detail, gives null or an empty string, so the
            // message falls back to the status code; for example, an HTML 502 page becomes the
            // server error text ending in 502.
            val detail = runCatching { JSONObject(body).optString("detail") }.getOrNull()
            throw IllegalStateException(if (!detail.isNullOrBlank()) detail else "Ошибка сервера: ${r.code}")
        }
        body
    }

    suspend fun list(): List<ScanJob> = withContext(Dispatchers.IO) { JSONArray(execute(request("/api/v1/jobs").get().build())).let { a -> (0 until a.length()).map { ScanJob.parse(a.getJSONObject(it)) } } }
    suspend fun get(id: String): ScanJob = withContext(Dispatchers.IO) { ScanJob.parse(JSONObject(execute(request("/api/v1/jobs/$id").get().build()))) }
    suspend fun delete(id: String) = withContext(Dispatchers.IO) { execute(request("/api/v1/jobs/$id").delete().build()) }
    /**
     * This call bypasses execute(), so a failed status gets a fixed message and a missing body
     * yields an empty array; path is appended to the trimmed base, so it needs its own leading
     * slash.
     */
    suspend fun image(path: String): ByteArray = withContext(Dispatchers.IO) { client.newCall(request(path).get().build()).execute().use { if (!it.isSuccessful) error("Изображение недоступно"); it.body?.bytes() ?: ByteArray(0) } }
    suspend fun create(resolver: ContentResolver, uri: Uri): ScanJob = withContext(Dispatchers.IO) {
        // The size check runs after every 8 KB chunk, so a stream past 25 × 1024 × 1024 =
        // 26,214,400 bytes fails at that mark instead of being read whole.
        val bytes = resolver.openInputStream(uri)?.use { input -> ByteArrayOutputStream().also { out -> val buffer = ByteArray(8192); while (true) { val read = input.read(buffer); if (read < 0) break; out.write(buffer, 0, read); check(out.size() <= 25 * 1024 * 1024) { "Изображение больше 25 МБ" } } }.toByteArray() } ?: error("Не удалось открыть изображение")
        // The fallback name is used when the query gives no cursor, no row or a null name.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null } ?: "manuscript.jpg"
        val type = resolver.getType(uri) ?: "application/octet-stream"
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", name, bytes.toRequestBody(type.toMediaType())).build()
        ScanJob.parse(JSONObject(execute(request("/api/v1/jobs").post(body).build())))
    }
}
