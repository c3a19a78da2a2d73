/*
 * Walks once through the whole flow and prints what it sees. The module stores the credentials and
 * queues the service start, and the service's worker posts the two booked alerts. A boot broadcast
 * is then delivered, and stop removes the token and stops the service.
 */
package rf.zapisatsya.aika

import android.app.NotificationManager
import android.content.Intent

import com.facebook.react.bridge.BridgeReactContext

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The start (see README): does React Native's part
@RunWith(RobolectricTestRunner::class)
class AlertsExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val stub = BookingStub("token", "refresh")
    val module = AlertKeepAlivePackage().createNativeModules(BridgeReactContext(app))[0] as AlertKeepAliveModule
    module.start(stub.token, stub.refresh, stub.api)
    // The service is built from the intent that module.start queued.
    val service = Robolectric.buildService(AlertKeepAliveService::class.java, shadowOf(app).nextStartedService)
    stub.book("Анна", "Стрижка, 10:00")
    stub.book("Мария", "Маникюр, 12:30")
    service.create().startCommand(0, 1)
    val shown = app.getSystemService(NotificationManager::class.java)!!
    // Waits for the foreground notice plus the two alerts, with no time limit.
    while (shown.activeNotifications.size < 3) Thread.sleep(50)
    for (n in shown.activeNotifications) n.notification.extras.run { println("${get("android.title")}: ${get("android.text")}") }
    service.destroy()
    // The token is still stored at this point, and the printed component shows what the receiver
    // started.
    AlertBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
    println("После загрузки: ${shadowOf(app).nextStartedService?.component}")
    module.stop()
    println("Стоп: ${shadowOf(app).nextStoppedService?.component}, токен: ${app.getSharedPreferences("aika_alerts", 0).contains("token")}")
  }
}
