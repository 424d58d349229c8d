// Stand-in server (stubs/): request routing and JSON helpers of the organisation's server replacement.
package com.lanmenix.stubs.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import java.net.URLDecoder

/** Ends a handler early with this status and a JSON {status: "error", message} body. */
class Reply(val code: Int, message: String) : Exception(message)

/** One request as a handler sees it: path parameters, query, body, and the signed-in user. */
class Call(val request: RecordedRequest, val params: Map<String, String>, val org: Org) {
    val bodyBytes: ByteArray by lazy { request.body.readByteArray() }
    val body: JsonObject by lazy { if (bodyBytes.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(bodyBytes.decodeToString()).jsonObject }

    fun param(name: String): String = params.getValue(name)
    fun query(name: String): String? = request.requestUrl?.queryParameter(name)
    fun str(name: String): String? = body[name]?.takeIf { it !is JsonNull }?.jsonPrimitive?.contentOrNull
    fun bool(name: String): Boolean? = body[name]?.takeIf { it !is JsonNull }?.jsonPrimitive?.booleanOrNull
    fun long(name: String): Long? = body[name]?.takeIf { it !is JsonNull }?.jsonPrimitive?.longOrNull

    /** The session of the Bearer token; every api/v1 endpoint but login requires one. */
    val session: Session by lazy {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        org.sessions[token]?.takeIf { it.active } ?: throw Reply(401, "Not signed in")
    }
    val user: User get() = org.user(session.userId)
}

class Router(val org: Org) : Dispatcher() {
    private class Route(val method: String, val parts: List<String>, val handler: Call.() -> Any?)
    private val routes = mutableListOf<Route>()

    /** While true the connection of every request but /_stub/ ones is closed unanswered, as when the server is down. */
    @Volatile var down = false

    /** Requests whose path ends with the first are answered that many milliseconds late, as by a slow server. */
    @Volatile var slow: Pair<String, Long>? = null

    fun route(method: String, pattern: String, handler: Call.() -> Any?) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }
    fun get(pattern: String, handler: Call.() -> Any?) = route("GET", pattern, handler)
    fun post(pattern: String, handler: Call.() -> Any?) = route("POST", pattern, handler)
    fun patch(pattern: String, handler: Call.() -> Any?) = route("PATCH", pattern, handler)
    fun delete(pattern: String, handler: Call.() -> Any?) = route("DELETE", pattern, handler)

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        if (down && !path.startsWith("/_stub/")) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        slow?.let { (end, ms) -> if (path.endsWith(end)) Thread.sleep(ms) }
        val segments = path.trim('/').split('/').map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        for (route in routes) {
            if (route.method != request.method || route.parts.size != segments.size) continue
            val params = HashMap<String, String>()
            val matches = route.parts.indices.all { i ->
                val part = route.parts[i]
                if (part.startsWith("{")) { params[part.trim('{', '}')] = segments[i]; true } else part == segments[i]
            }
            if (!matches) continue
            return try {
                respond(synchronized(org) { Call(request, params, org).(route.handler)() })
            } catch (e: Reply) {
                respond(e.code, obj("status" to "error", "message" to e.message))
            }
        }
        return respond(404, obj("status" to "error", "message" to "No route for ${request.method} $path"))
    }

    private fun respond(result: Any?): MockResponse = when (result) {
        is MockResponse -> result
        is ByteArray -> MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(okio.Buffer().write(result))
        else -> respond(200, result)
    }

    private fun respond(code: Int, result: Any?) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(toJson(result).toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to toJson(it.second) })

fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(value.map { toJson(it) })
    else -> error("no JSON for ${value::class}")
}

/** A success reply: {status: "success", ...pairs}. */
fun ok(vararg pairs: Pair<String, Any?>): JsonObject = obj("status" to "success", *pairs)
