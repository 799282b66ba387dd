/*
 * Stand-in for the app's two API servers (holidays and ad settings), which can't be had here.
 * It answers both calls of com.lanretec.web.CalendarAPI from a JSON data file, by the country
 * asked for, on 127.0.0.1; any path prefix is accepted, so one server plays primary and secondary.
 * Data file shape: { "US": { "events": [ EventGsonModel... ], "ad_prefs": { AdPrefsGsonModel } } }.
 * A country or call missing from the file is answered 404.
 */
package apiserver

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class ApiServer(private val dataFile: File = File("stubs/api-data.json"), port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Where the server answers, e.g. http://127.0.0.1:8080/ */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try { answer(exchange) } finally { exchange.close() }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val call = exchange.requestURI.path.substringAfterLast('/')
        val country = exchange.requestURI.rawQuery.orEmpty().split('&')
            .map { it.split('=', limit = 2) }
            .firstOrNull { it[0] == "country" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }
        // Read on every call, so an edited file is served at once.
        val data = JsonParser().parse(dataFile.readText()).asJsonObject
        val found = country?.let { data.getAsJsonObject(it) }?.get(call)
        val body = (found?.toString() ?: "{\"error\":\"no $call for $country\"}").toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (found == null) 404 else 200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        /** Runs the server on its own: args are the port (default 8080) and the data file. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ApiServer(File(args.getOrElse(1) { "stubs/api-data.json" }), args.getOrElse(0) { "8080" }.toInt())
            println("API stand-in serving ${server.start().baseUrl}")
        }
    }
}
