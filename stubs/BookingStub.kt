// Stand-in for the booking server, which can't be had here: in memory, on 127.0.0.1; POST /alerts books
package rf.zapisatsya.aika

import com.sun.net.httpserver.HttpServer

import org.json.JSONArray
import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.UUID

class BookingStub(@Volatile var token: String, @Volatile var refresh: String, port: Int = 0) {
  private val alerts = JSONArray()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
  val api = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { ex ->
      val sent = ex.requestBody.reader().readText()
      val (code, answer) = when {
        ex.requestURI.path.endsWith("/auth/refresh") -> if (JSONObject(sent)["refresh"] != refresh) 401 to "" else {
          token = UUID.randomUUID().toString()
          refresh = UUID.randomUUID().toString()
          200 to JSONObject().put("token", token).put("refresh", refresh)
        }
        ex.requestMethod == "POST" -> 200 to JSONObject(sent).put("id", alerts.length() + 1).also { alerts.put(it) }
        ex.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401 to ""
        else -> {
          val after = ex.requestURI.query.substringAfter("after=").toInt()
          200 to JSONArray((after until alerts.length()).map { alerts[it] })
        }
      }
      val bytes = "$answer".toByteArray()
      ex.sendResponseHeaders(code, bytes.size.toLong())
      ex.responseBody.use { it.write(bytes) }
    }
    server.start()
  }

  // Books as a client's app would
  fun book(title: String, body: String) {
    val c = URL("$api/alerts").openConnection() as HttpURLConnection
    c.doOutput = true
    c.outputStream.use { it.write(JSONObject().put("title", title).put("body", body).toString().toByteArray()) }
    check(c.responseCode == 200)
  }
}
