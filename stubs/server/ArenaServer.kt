/*
 * Stand-in for the ARENA 7 portal server, not app code: a small HTTPS server on this machine for
 * tests and the start command. Its key is made at run time with the JDK's keytool and trust() makes
 * this JVM accept it. State lives in plain ';'-separated files in one folder, read on every request:
 * staff.txt (user;password;role), customers.txt (id;name;phone;email;cpf;pin, appended by
 * registration), events.txt (id;kind) and orders.txt (id;customerId;order_status); cliente.json and
 * equipe.json are the update manifests, completed with the url, size and sha256 of the APK they name.
 */
package br.com.zenvivik.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class ArenaServer(val dir: File) {
    private val sessions = mutableMapOf<String, String>()
    private val context = SSLContext.getInstance("TLS")
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "https://127.0.0.1:${server.address.port}"

    init {
        val keys = File.createTempFile("arena7-server", ".p12").apply { delete(); deleteOnExit() }
        ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.path,
            "-storetype", "PKCS12", "-storepass", "arena7", "-alias", "server", "-keyalg", "RSA", "-validity", "30",
            "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "arena7".toCharArray()) } }
        context.init(KeyManagerFactory.getInstance("SunX509").apply { init(store, "arena7".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers, null)
        server.httpsConfigurator = HttpsConfigurator(context)
        // An unexpected error, such as a missing record, answers 500 as a real server would.
        server.createContext("/") { exchange -> exchange.use { try { handle(it) } catch (e: Exception) { send(it, 500) } } }
        server.start()
    }

    // Makes this JVM's HTTPS connections trust the key made above.
    fun trust() = HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)

    fun stop() = server.stop(0)

    private fun lines(name: String) = File(dir, name).takeIf { it.exists() }?.readLines().orEmpty()
        .filter { it.isNotBlank() }.map { it.trim().split(";") }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray = ByteArray(0), type: String = "application/json") {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    private fun login(exchange: HttpExchange, who: String, answer: JSONObject) {
        val token = UUID.randomUUID().toString()
        synchronized(sessions) { sessions[token] = who }
        exchange.responseHeaders.add("Set-Cookie", "arena7_session=$token; Path=/; HttpOnly; Secure")
        send(exchange, 200, answer.toString().toByteArray())
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = if (exchange.requestMethod == "POST") JSONObject(exchange.requestBody.readBytes().decodeToString()) else JSONObject()
        val session = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(";").map { it.trim() }
            .firstOrNull { it.startsWith("arena7_session=") }?.let { synchronized(sessions) { sessions[it.substringAfter("=")] } }
        val customer = session?.takeIf { it.startsWith("customer:") }?.substringAfter(":")
        when {
            path == "/api/staff/login" -> lines("staff.txt").firstOrNull { it[0] == body.optString("user") && it[1] == body.optString("pass") }
                ?.let { login(exchange, "staff:" + it[0], JSONObject().put("role", it[2])) } ?: send(exchange, 401)
            path == "/api/customer/login" -> lines("customers.txt").firstOrNull { it[2] == body.optString("phone") && it[5] == body.optString("pin") }
                ?.let { login(exchange, "customer:" + it[0], JSONObject().put("id", it[0].toInt())) } ?: send(exchange, 401)
            path == "/api/customer/register" -> synchronized(this) {
                val all = lines("customers.txt")
                if (all.any { it[2] == body.optString("phone") }) return send(exchange, 409)
                val id = (all.maxOfOrNull { it[0].toInt() } ?: 0) + 1
                File(dir, "customers.txt").appendText(listOf(id, body.optString("name"), body.optString("phone"), body.optString("email"),
                    body.optString("cpf"), body.optString("pin")).joinToString(";") + "\n")
                login(exchange, "customer:$id", JSONObject().put("id", id))
            }
            path == "/api/premium/profile" -> if (customer == null) send(exchange, 401)
                else send(exchange, 200, JSONObject().put("customer", JSONObject().put("id", lines("customers.txt").first { it[0] == customer }[0].toInt())).toString().toByteArray())
            path == "/api/premium/history" -> if (customer == null) send(exchange, 401)
                else send(exchange, 200, JSONArray(lines("orders.txt").filter { it[1] == customer }
                    .map { JSONObject().put("id", it[0].toInt()).put("order_status", it[2]) }).toString().toByteArray())
            path == "/api/arena7/push/events" -> if (session?.startsWith("staff:") != true) send(exchange, 401) else {
                val after = exchange.requestURI.query.orEmpty().removePrefix("after=").toLongOrNull() ?: 0
                val events = lines("events.txt").map { it[0].toLong() to it[1] }
                send(exchange, 200, JSONObject().put("cursor", events.maxOfOrNull { it.first } ?: 0)
                    .put("events", JSONArray(events.filter { it.first > after }.map { JSONObject().put("id", it.first).put("kind", it.second) }))
                    .toString().toByteArray())
            }
            path == "/api/arena7/update/cliente" || path == "/api/arena7/update/equipe" -> {
                val manifest = JSONObject(File(dir, path.substringAfterLast("/") + ".json").readText())
                val apk = File(dir, manifest.optString("apk"))
                if (apk.isFile) {
                    val bytes = apk.readBytes()
                    manifest.put("url", "/api/arena7/update/" + apk.name).put("size", bytes.size)
                    if (!manifest.has("sha256")) manifest.put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes)
                        .joinToString("") { "%02x".format(it.toInt() and 255) })
                }
                send(exchange, 200, manifest.toString().toByteArray())
            }
            path.startsWith("/api/arena7/update/") && path.endsWith(".apk") -> File(dir, path.substringAfterLast("/"))
                .takeIf { it.isFile }?.let { send(exchange, 200, it.readBytes(), "application/vnd.android.package-archive") } ?: send(exchange, 404)
            path.startsWith("/api/") -> send(exchange, 404)
            // Portal pages: a plain page naming the path and the signed-in account.
            else -> send(exchange, 200, "<html><body><h1>ARENA 7 $path</h1><p>${session ?: "sem sessão"}</p></body></html>".toByteArray(), "text/html")
        }
    }
}
