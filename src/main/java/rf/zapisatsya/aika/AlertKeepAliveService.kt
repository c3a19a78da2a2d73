/*
 * Runs a foreground service whose own thread polls the server every minute and posts each new
 * alert as a notification. The token, the refresh token and the base URL live in the private
 * "aika_alerts" preferences: start writes them, and poll and refresh read and rotate them. The
 * "last" key holds the highest alert id already shown. On a 401 the service refreshes the token
 * once and polls again; if that fails, it drops the token and stops itself.
 */
package rf.zapisatsya.aika

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import org.json.JSONArray
import org.json.JSONObject

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class AlertKeepAliveService : Service() {
  private var worker: Thread? = null

  override fun onBind(intent: Intent?) = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notifications().createNotificationChannel(
        NotificationChannel(CHANNEL, "Новые записи", NotificationManager.IMPORTANCE_HIGH))
    }
    // Android requires a started foreground service to call startForeground soon after it starts.
    // Id 1 is this ongoing notice, and alert notifications are kept apart from it by their "alert"
    // tag.
    startForeground(1, notice("Записи", "Следим за новыми записями").build())
    // Later start commands reuse the running worker instead of starting a second poller.
    if (worker == null) worker = Thread(::loop).apply { start() }
    return START_STICKY
  }

  override fun onDestroy() {
    worker?.interrupt()
    super.onDestroy()
  }

  private fun loop() {
    try {
      while (true) {
        // An IOException only skips this round, and the next try comes after the sleep.
        try { poll(true) } catch (_: IOException) {}
        // The interrupt from onDestroy makes this sleep throw InterruptedException, which ends the
        // loop.
        Thread.sleep(60_000)
      }
    } catch (_: InterruptedException) {}
  }

  private fun poll(retry: Boolean) {
    val p = prefs(this)
    val last = p.getLong("last", 0)
    val c = open(p.getString("api", "") + "/alerts?after=$last")
    c.setRequestProperty("Authorization", "Bearer ${p.getString("token", "")}")
    when (c.responseCode) {
      200 -> {
        val alerts = JSONArray(c.inputStream.reader().readText())
        var top = last
        for (i in 0 until alerts.length()) {
          val a = alerts.getJSONObject(i)
          // Example: with last 0 and alerts with ids 1 and 2, top becomes 2 and is saved, so the
          // next request asks with after=2.
          top = maxOf(top, a.getLong("id"))
          notifications().notify("alert", a.getInt("id"),
            notice(a.getString("title"), a.getString("body")).build())
        }
        p.edit().putLong("last", top).apply()
      }
      // The repeat passes retry false, so a second 401 does not refresh again and falls to the
      // else branch.
      401 -> if (retry && refresh()) poll(false) else {
        p.edit().remove("token").apply()
        stopSelf()
      }
    }
  }

  private fun refresh(): Boolean {
    val p = prefs(this)
    val c = open(p.getString("api", "") + "/auth/refresh")
    c.doOutput = true
    c.setRequestProperty("Content-Type", "application/json")
    c.outputStream.use { it.write(JSONObject().put("refresh", p.getString("refresh", "")).toString().toByteArray()) }
    if (c.responseCode != 200) return false
    val pair = JSONObject(c.inputStream.reader().readText())
    // apply updates the in-memory preferences at once, so the repeated poll already sends the new
    // token.
    p.edit().putString("token", pair.getString("token")).putString("refresh", pair.getString("refresh")).apply()
    return true
  }

  private fun open(url: String) = URL(url).openConnection() as HttpURLConnection

  private fun notifications() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

  private fun notice(title: String, text: String) = NotificationCompat.Builder(this, CHANNEL)
    .setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(title).setContentText(text)

  companion object {
    private const val CHANNEL = "aika_alerts"

    private fun prefs(context: Context) = context.getSharedPreferences("aika_alerts", Context.MODE_PRIVATE)

    fun start(context: Context, token: String, refresh: String, api: String) {
      // The credentials are saved before the service starts, so its first poll finds them.
      prefs(context).edit().putString("token", token).putString("refresh", refresh).putString("api", api).apply()
      ContextCompat.startForegroundService(context, Intent(context, AlertKeepAliveService::class.java))
    }

    fun stop(context: Context) {
      prefs(context).edit().remove("token").apply()
      context.stopService(Intent(context, AlertKeepAliveService::class.java))
    }
  }
}
