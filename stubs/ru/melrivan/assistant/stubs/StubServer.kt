/*
 * Stand-in for the vendor's servers and the Vosk model host, which can't be reached here: one
 * JDK HttpServer on 127.0.0.1 that answers the licence check (always refused: allowed false,
 * with an access block built from the request), the app's latest release and its APK bytes (as
 * the test or the start hands them in), support reports (kept, each answered with a new id) and
 * the Vosk model zip (as handed in). install() redirects the code's own https URLs of those hosts
 * to it inside this JVM, so the URLs in the app stay as written; any other https host fails.
 */
package ru.melrivan.assistant.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class StubServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The latest release as JSON; without one the release endpoint answers 404. */
    @Volatile var release: String? = null
    @Volatile var apk: ByteArray? = null
    @Volatile var voskZip: ByteArray? = null
    /** When set, every request is answered with this HTTP status and no body. */
    @Volatile var failWith: Int? = null
    val reports = CopyOnWriteArrayList<JSONObject>()

    init {
        server.createContext("/api/billing/license/check") { ex -> answer(ex) { licence(JSONObject(body(ex))) } }
        server.createContext("/api/apps/") { ex -> answer(ex) { release?.toByteArray() } }
        server.createContext("/apk/") { ex -> answer(ex) { apk } }
        server.createContext("/api/support/errors") { ex -> answer(ex) { report(JSONObject(body(ex))) } }
        server.createContext("/vosk/models/") { ex -> answer(ex) { voskZip } }
        server.start()
        System.setProperty(PORT_PROPERTY, server.address.port.toString())
    }

    override fun close() {
        System.clearProperty(PORT_PROPERTY)
        server.stop(0)
    }

    private fun body(ex: HttpExchange) = ex.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }

    private fun licence(request: JSONObject): ByteArray {
        val device = request.optString("deviceId")
        val access = JSONObject()
            .put("kind", "none")
            .put("title", "Нужна подписка")
            .put("statusLabel", "Подписка не найдена")
            .put("hint", "Устройство $device не привязано к подписке на ${request.optString("appId")}")
            .put("primaryCta", "Оформить подписку")
            .put("primaryUrl", "https://vendor.example/?billing=1&device=$device")
        return JSONObject()
            .put("allowed", false)
            .put("reason", "no_subscription")
            .put("source", "stub")
            .put("authenticated", false)
            .put("deviceId", device)
            .put("access", access)
            .toString().toByteArray()
    }

    private fun report(request: JSONObject): ByteArray {
        reports.add(request)
        return JSONObject().put("ok", true)
            .put("report", JSONObject().put("id", "SR-${reports.size}"))
            .toString().toByteArray()
    }

    private fun answer(ex: HttpExchange, body: () -> ByteArray?) {
        ex.use {
            val failure = failWith
            val bytes = if (failure == null) body() else null
            val status = failure ?: if (bytes == null) 404 else 200
            if (bytes == null) {
                ex.sendResponseHeaders(status, -1)
            } else {
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        }
    }

    private class Redirect : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            if (u.host !in HOSTS) throw IOException("No network here: ${u.host}")
            val port = System.getProperty(PORT_PROPERTY) ?: throw IOException("The stand-in server is not running")
            return URL("http", "127.0.0.1", port.toInt(), u.file).openConnection()
        }
    }

    companion object {
        private const val PORT_PROPERTY = "axe.stub.port"
        private val HOSTS = setOf("vendor.example", "reports.example", "alphacephei.com")

        /** Sends https to the stand-in, once per JVM (the JDK takes one handler factory only). */
        fun install() {
            if (System.getProperty("axe.stub.installed") != null) return
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Redirect() else null }
            System.setProperty("axe.stub.installed", "true")
        }
    }
}
