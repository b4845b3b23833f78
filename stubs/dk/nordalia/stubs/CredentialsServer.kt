// Stand-in for the credentials server that gives readers' offline certificates (the real one can't
// be reached from here). It answers GET /readers/{readerId}/certificate with "Authorization: Bearer
// {secret}" from a grants file whose lines read "secret readerId certificateHex"; any pair that is
// not granted is refused with 403.
package dk.nordalia.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class CredentialsServer(grantsFile: File, port: Int = PORT) {

    private val grants: Map<Pair<String, Int>, String> = grantsFile.readLines()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
        .associate { line ->
            val (secret, readerId, certificate) = line.split(Regex("\\s+"))
            (secret to readerId.toInt()) to certificate
        }

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/readers/") { exchange ->
            val parts = exchange.requestURI.path.split("/")
            val readerId = parts.getOrNull(2)?.toIntOrNull()
            val secret = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val certificate = grants[secret to readerId].takeIf { parts.getOrNull(3) == "certificate" }
            val body = certificate?.let { "{\"certificate\":\"$it\"}".toByteArray() } ?: ByteArray(0)
            val code = if (certificate != null) 200 else 403
            println("CredentialsServer: ${exchange.requestMethod} ${exchange.requestURI.path} -> $code")
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    companion object {
        /** The port of the credentials_server_url setting. */
        const val PORT = 8765
    }
}

fun main(args: Array<String>) {
    CredentialsServer(File(args[0]), args.getOrNull(1)?.toInt() ?: CredentialsServer.PORT).start()
    println("CredentialsServer: serving the grants of ${args[0]}")
}
