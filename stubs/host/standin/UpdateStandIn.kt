// Stand-in for the app's update server: NOT the real one. Serves on 127.0.0.1 (free port) the
// version and the APK its operator gives it: GET /version.json and GET /app.apk.
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class UpdateStandIn private constructor(versionName: String, apk: ByteArray) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"
    private val count = AtomicInteger()
    /** How many times the APK was downloaded. */
    val downloads: Int get() = count.get()

    init {
        server.createContext("/") { ex ->
            val (code, type, body) = when (ex.requestURI.path) {
                "/version.json" -> Triple(200, "application/json",
                    JSONObject().put("version_name", versionName).put("apk", "app.apk").toString().toByteArray())
                "/app.apk" -> Triple(200, "application/vnd.android.package-archive", apk).also { count.incrementAndGet() }
                else -> Triple(404, "text/plain", "Not found".toByteArray())
            }
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    companion object {
        fun start(versionName: String, apk: ByteArray) = UpdateStandIn(versionName, apk)
    }
}
