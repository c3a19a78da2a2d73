/*
 * After the device boots or this app is updated, restarts AlertKeepAliveService with the token,
 * refresh value and API base saved in the "aika_alerts" preferences, but only if a non-blank token
 * is stored.
 */
package rf.zapisatsya.aika

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AlertBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    val action = intent?.action ?: ""
    // A null intent or a null action becomes an empty string and is ignored like any other action.
    if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return
    val token = context.getSharedPreferences("aika_alerts", Context.MODE_PRIVATE)
        .getString("token", "") ?: ""
    if (token.isNotBlank()) {
      val refresh = context.getSharedPreferences("aika_alerts", Context.MODE_PRIVATE)
          .getString("refresh", "") ?: ""
      val api = context.getSharedPreferences("aika_alerts", Context.MODE_PRIVATE)
          .getString("api", "https://booking.example/api/v1") ?: ""
      AlertKeepAliveService.start(context, token, refresh, api)
    }
  }
}
