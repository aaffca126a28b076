/*
 * Stand-in for the recognition server that AppApi talks to. The real one reads manuscript pages in
 * the Todo script, which nothing that can be had here does, so this is a small HTTP server (the
 * JDK's) on 127.0.0.1 that answers exactly the calls AppApi makes, keeps jobs per device token and
 * moves a job one step each time it is fetched: queued, processing, then done, or failed when the
 * upload is not a PNG or JPEG image. Its "recognition" reads the page's text from the PNG's own tEXt
 * chunks named todo, latin and kalmyk.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import okhttp3.MultipartReader
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class RecognitionServer(port: Int = 0) {
    private class Job(val id: String, val token: String, val filename: String, val type: String, val bytes: ByteArray) {
        val createdAt = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()
        var status = "queued"
        var error: String? = null
        var fullText: JSONObject? = null
    }

    private val jobs = mutableListOf<Job>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/v1/jobs") { exchange -> exchange.use { synchronized(jobs) { handle(it) } } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("X-Device-Token").orEmpty()
        val path = exchange.requestURI.path.removePrefix("/api/v1/jobs").trim('/').split('/').filter { it.isNotEmpty() }
        val job = path.firstOrNull()?.let { id -> jobs.find { it.id == id && it.token == token } }
        when {
            path.isEmpty() && exchange.requestMethod == "POST" -> create(exchange, token)?.let { send(exchange, 201, json(it)) }
            path.isEmpty() && exchange.requestMethod == "GET" ->
                send(exchange, 200, JSONArray(jobs.filter { it.token == token }.reversed().map { json(it) }))
            job == null -> send(exchange, 404, JSONObject().put("detail", "Задача не найдена"))
            path.size == 2 && path[1] == "image" && exchange.requestMethod == "GET" -> {
                exchange.responseHeaders.set("Content-Type", job.type)
                exchange.sendResponseHeaders(200, job.bytes.size.toLong())
                exchange.responseBody.write(job.bytes)
            }
            path.size == 1 && exchange.requestMethod == "GET" -> send(exchange, 200, json(advance(job)))
            path.size == 1 && exchange.requestMethod == "DELETE" -> { jobs.remove(job); exchange.sendResponseHeaders(204, -1) }
            else -> send(exchange, 405, JSONObject().put("detail", "Метод не поддерживается"))
        }
    }

    // Takes the multipart part "file" with its file name and type; answers 422 when there is none.
    private fun create(exchange: HttpExchange, token: String): Job? {
        val boundary = Regex("boundary=\"?([^\";]+)").find(exchange.requestHeaders.getFirst("Content-Type").orEmpty())?.groupValues?.get(1)
        val body = Buffer().write(exchange.requestBody.readBytes())
        val reader = boundary?.let { MultipartReader(body, it) }
        while (reader != null) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            if (Regex("""\bname="file"""").containsMatchIn(disposition)) {
                val filename = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: "upload"
                val job = Job(UUID.randomUUID().toString(), token, filename, part.headers["Content-Type"] ?: "application/octet-stream", part.body.readByteArray())
                jobs.add(job)
                return job
            }
        }
        send(exchange, 422, JSONObject().put("detail", "Нет файла в поле file"))
        return null
    }

    private fun advance(job: Job): Job {
        when (job.status) {
            "queued" -> job.status = "processing"
            "processing" -> {
                val png = job.bytes.take(8) == listOf(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A).map { it.toByte() }
                val jpeg = job.bytes.take(3) == listOf(0xFF, 0xD8, 0xFF).map { it.toByte() }
                if (png || jpeg) {
                    job.status = "done"
                    job.fullText = if (png) pageText(job.bytes) else null
                } else {
                    job.status = "failed"
                    job.error = "Файл не является изображением PNG или JPEG"
                }
            }
        }
        return job
    }

    // The tEXt chunks named todo, latin and kalmyk; their text is read as UTF-8, since the scripts
    // it holds are not in Latin-1. Null when the page has none of them.
    private fun pageText(png: ByteArray): JSONObject? {
        val text = JSONObject()
        var at = 8
        while (at + 8 <= png.size) {
            val length = (0 until 4).fold(0) { n, i -> (n shl 8) or (png[at + i].toInt() and 0xFF) }
            val type = String(png, at + 4, 4, Charsets.US_ASCII)
            if (length < 0 || at + 8 + length > png.size) break
            if (type == "tEXt") {
                val data = png.copyOfRange(at + 8, at + 8 + length)
                val zero = data.indexOf(0)
                val keyword = if (zero > 0) String(data, 0, zero, Charsets.ISO_8859_1) else ""
                if (keyword in listOf("todo", "latin", "kalmyk")) text.put(keyword, String(data, zero + 1, data.size - zero - 1, Charsets.UTF_8))
            }
            at += 12 + length
        }
        return text.takeIf { it.length() > 0 }
    }

    private fun json(job: Job) = JSONObject().put("id", job.id).put("status", job.status).put("filename", job.filename)
        .put("created_at", job.createdAt).put("image_url", "/api/v1/jobs/${job.id}/image")
        .apply { job.error?.let { put("error", it) } }
        .apply { if (job.status == "done") put("result", JSONObject().apply { job.fullText?.let { put("full_text", it) } }) }

    private fun send(exchange: HttpExchange, code: Int, body: Any) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
