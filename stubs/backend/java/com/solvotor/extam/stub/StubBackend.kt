// Stand-in for the app's backend, for the Robolectric tests and the local start (not part of the app):
// a loopback HTTP server with in-memory state doing the work of each endpoint the app calls (shared/api.md).
package com.solvotor.extam.stub

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** One call: the query (keys lower case, values decoded leniently) and the JSON body (empty for GET). */
class Req(private val query: Map<String, String>, val body: JsonObject) {
    fun q(name: String): String? = query[name.lowercase()]
    fun s(name: String): String? = body.str(name)
}

class Reply(val status: Int, val json: JsonObject)

class StubBackend {
    /** The version the server reports to the app at start (SplashActivity compares it with versionCode). */
    @Volatile var appVersion = "1"
    @Volatile var appVersionIsMandatory = false

    internal var host = ""
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val routes = HashMap<String, (Req) -> Reply>()
    internal val ids = HashMap<String, Int>()
    internal val uploads = HashMap<String, ByteArray>()
    internal val users = LinkedHashMap<Int, JsonObject>()
    internal val accounts = LinkedHashMap<Int, JsonObject>()
    internal val accountMembers = HashMap<Int, MutableSet<Int>>()
    internal val devices = LinkedHashMap<Int, JsonObject>()
    internal val projects = LinkedHashMap<Int, JsonObject>()
    internal val members = LinkedHashMap<Int, JsonObject>()
    internal val employees = LinkedHashMap<Int, JsonObject>()
    internal val expenses = LinkedHashMap<Int, JsonObject>()
    /** Transfers, payment receipts and payment requests awaiting their receiver (ExpenseDataList rows). */
    internal val banks = LinkedHashMap<Int, JsonObject>()
    internal val categories = LinkedHashMap<Int, JsonObject>()
    internal val transfers = LinkedHashMap<Int, JsonObject>()
    internal val paymentRequests = LinkedHashMap<Int, JsonObject>()
    internal val notifications = LinkedHashMap<Int, JsonObject>()
    internal val vendors = LinkedHashMap<Int, JsonObject>()
    internal val vendorPayments = LinkedHashMap<Int, JsonObject>()
    internal val customers = LinkedHashMap<Int, JsonObject>()
    internal val paymentReceives = LinkedHashMap<Int, JsonObject>()
    internal val salaries = LinkedHashMap<Int, JsonObject>()
    internal val attendances = LinkedHashMap<Int, JsonObject>()

    init {
        userRoutes()
        accountRoutes()
        deviceRoutes()
        projectRoutes()
        transferRoutes()
        expenseRoutes()
        vendorRoutes()
        payrollRoutes()
        profileRoutes()
        attendanceRoutes()
        detailsRoutes()
        taskRoutes()
        historyRoutes()
        ledgerRoutes()
        reportRoutes()
        searchRoutes()
        notificationRoutes()
    }

    @Synchronized fun start(): String {
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
            s.executor = pool
            s.createContext("/") { ex -> handle(ex) }
            s.start()
            server = s
            host = "http://127.0.0.1:${s.address.port}"
        }
        return "$host/api/"
    }

    @Synchronized fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    internal fun get(path: String, h: (Req) -> Reply) { routes["GET " + path.lowercase()] = h }
    internal fun post(path: String, h: (Req) -> Reply) { routes["POST " + path.lowercase()] = h }
    internal fun newId(table: String): Int = ids.merge(table, 1) { a, b -> a + b }!!

    /** Keeps a Base64 upload (api.md §0) and returns its stored name, or null when there is none. */
    internal fun storeUpload(kind: String, fileName: String?, base64: String?): String? {
        if (base64.isNullOrEmpty()) return null
        val name = "${newId("upload")}_" + (fileName ?: "file").substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
        uploads["$kind/$name"] = java.util.Base64.getMimeDecoder().decode(base64)
        return name
    }
    internal fun uploadUrl(kind: String, name: String?): String? = name?.let { "$host/upload/$kind/$it" }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.rawPath
            if (ex.requestMethod == "GET" && path.startsWith("/upload/")) {
                val bytes = synchronized(this) { uploads[path.removePrefix("/upload/")] }
                val type = when (path.substringAfterLast('.').lowercase()) {
                    "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "pdf" -> "application/pdf"
                    else -> "application/octet-stream"
                }
                return send(ex, if (bytes == null) 404 else 200, bytes ?: ByteArray(0), type)
            }
            val route = path.substringAfter("/api/", "").trimEnd('/').lowercase()
            val h = if (path.startsWith("/api/")) routes[ex.requestMethod.uppercase() + " " + route] else null
            if (h == null) fail("No such endpoint: ${ex.requestMethod} $path", 404)
            else {
                val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val body = if (text.isBlank()) JsonObject() else JsonParser().parse(text) as? JsonObject
                if (body == null) fail("The body must be a JSON object", 400)
                else synchronized(this) { h(Req(parseQuery(ex.requestURI.rawQuery), body)) }
            }
        } catch (e: com.google.gson.JsonParseException) {
            fail("The body must be a JSON object", 400)
        } catch (e: Exception) {
            Reply(500, envelope(false, "Server error: $e", null, null).apply { addProperty("Exception", e.toString()) })
        }
        send(ex, reply.status, reply.json.toString().toByteArray(), "application/json; charset=utf-8")
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun parseQuery(raw: String?): Map<String, String> = (raw ?: "").split('&').filter { it.isNotEmpty() }
        .associate { p -> decode(p.substringBefore('=')).lowercase() to decode(p.substringAfter('=', "")) }

    private fun decode(v: String) = try { URLDecoder.decode(v, "UTF-8") } catch (e: IllegalArgumentException) { v }
}

/** The envelope of every reply (api.md §0); Message is always present. */
internal fun envelope(ok: Boolean, message: String, data: JsonElement?, total: Int?) = JsonObject().apply {
    addProperty("IsSuccess", ok)
    addProperty("Message", message)
    add("Data", data ?: JsonNull.INSTANCE)
    add("ErrorMessage", JsonNull.INSTANCE)
    add("Exception", JsonNull.INSTANCE)
    addProperty("TotalRecord", total)
}

internal fun ok(data: JsonElement?, message: String = "Success", total: Int? = null) = Reply(200, envelope(true, message, data, total))
internal fun fail(message: String, status: Int = 200) = Reply(status, envelope(false, message, null, null))

/** A value read leniently as text: numbers and booleans give their text, JSON null or a missing key gives null. */
internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

/** Copies the keys that the body holds as plain values onto a stored record. */
internal fun JsonObject.copyFrom(body: JsonObject, vararg keys: String) = keys.forEach { k ->
    body.get(k)?.takeIf { it.isJsonPrimitive }?.let { add(k, it) }
}

/** Date-times as the app parses them (api.md §0): yyyy-MM-dd'T'HH:mm:ss. */
internal fun stamp(t: LocalDateTime = LocalDateTime.now()): String = t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))
