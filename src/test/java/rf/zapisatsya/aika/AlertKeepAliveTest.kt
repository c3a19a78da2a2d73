/*
 * Drives AlertKeepAliveModule and AlertKeepAliveService under Robolectric against a BookingStub on
 * a local port. Module calls report through promise, which leaves either the resolved value or the
 * rejection code in answer. Activity, service and broadcast effects are read back from the shadow
 * application's queues. The service tests start a real worker thread that talks HTTP to the stub,
 * so they wait with await instead of idling a looper, and they read the same "aika_alerts"
 * preferences the service writes.
 */
package rf.zapisatsya.aika

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInstaller.SessionParams
import android.os.Looper

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableMap

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertKeepAliveTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = shadowOf(app)
  private val module = AlertKeepAlivePackage().createNativeModules(BridgeReactContext(app))[0] as AlertKeepAliveModule
  private val prefs = app.getSharedPreferences("aika_alerts", 0)
  /**
   * The stub's credentials are t1 and r1, so running with "stale" forces a 401, and the refresh
   * succeeds only with r1.
   */
  private val stub = BookingStub("t1", "r1")
  private val service = AlertKeepAliveService::class.java.name
  private var answer: Any? = null

  // A real PromiseImpl per call, but its rejection builds a native map: caught here
  private val promise get() = object : PromiseImpl(Callback { answer = it[0] }, null) {
    override fun reject(code: String?, message: String?, e: Throwable?, userInfo: WritableMap?) { answer = code }
  }

  private fun canInstall(can: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(can)

  private fun opened() = host.nextStartedActivity.run { "$action $type $dataString" }

  private fun boot(action: String): String? {
    app.sendBroadcast(Intent(action))
    // Idling the main looper delivers the broadcast to the receivers, and a null result means no
    // service was started.
    shadowOf(Looper.getMainLooper()).idle()
    return host.nextStartedService?.component?.className
  }

  private fun await(done: () -> Boolean) {
    // This makes up to 250 checks 20 ms apart, about five seconds, and check then throws if the
    // condition never held.
    repeat(250) { if (!done()) Thread.sleep(20) }
    check(done())
  }

  private fun run(token: String, refresh: String): AlertKeepAliveService {
    AlertKeepAliveService.start(app, token, refresh, stub.api)
    // startCommand runs onStartCommand, which starts the polling thread on a real socket.
    return Robolectric.buildService(AlertKeepAliveService::class.java).create().startCommand(0, 1).get()
  }

  @Test
  fun copyText() {
    module.copyText("10:00", promise)
    assertEquals(listOf(true, "10:00"), listOf(answer, app.getSystemService(ClipboardManager::class.java)!!.text))
  }

  @Test
  fun clearInstallSessions() {
    val installer = app.packageManager.packageInstaller
    installer.createSession(SessionParams(SessionParams.MODE_FULL_INSTALL))
    module.clearInstallSessions(promise)
    assertEquals(listOf(true, 0), listOf(answer, installer.mySessions.size))
  }

  @Test
  fun installApkAndItsRight() {
    val apk = app.cacheDir.resolve("a.apk").apply { writeBytes(ByteArray(100)) }
    module.installApk("$apk", promise)
    // A 100-byte file is rejected with NO_FILE. After the file is rewritten with 4096 bytes, the
    // calls go on to the install-permission checks.
    assertEquals("NO_FILE", answer)
    apk.writeBytes(ByteArray(4096))
    canInstall(false)
    module.canInstall(promise)
    assertEquals(false, answer)
    module.installApk("$apk", promise)
    assertEquals("NEED_PERMISSION", answer)
    module.requestInstallPermission()
    val settings = "android.settings.MANAGE_UNKNOWN_APP_SOURCES null package:rf.zapisatsya.aika"
    // Two identical settings launches are expected by now, and both are taken from the queue so
    // that the next opened() sees the installer.
    assertEquals(listOf(settings, settings), listOf(opened(), opened()))
    canInstall(true)
    module.installApk("file://$apk", promise)
    assertEquals("true android.intent.action.VIEW application/vnd.android.package-archive " +
      "content://rf.zapisatsya.aika.FileSystemFileProvider/cache/a.apk", "$answer ${opened()}")
  }

  @Test
  fun startStopAndBoot() {
    // With no token stored, boot completed starts nothing.
    assertEquals(null, boot(Intent.ACTION_BOOT_COMPLETED))
    module.start("t1", "r1", stub.api)
    assertEquals(listOf("t1", "r1", stub.api, service), listOf("token", "refresh", "api").map { prefs.getString(it, "") } + host.nextStartedService.component!!.className)
    assertEquals(null, boot(Intent.ACTION_SCREEN_ON))
    // Only boot completed, with a token stored, starts the service again.
    assertEquals(service, boot(Intent.ACTION_BOOT_COMPLETED))
    module.stop()
    assertEquals(listOf(false, service), listOf(prefs.contains("token"), host.nextStoppedService.component!!.className))
  }

  @Test
  fun newAlertsArePostedOnceAndAStaleTokenRefreshed() {
    val shown = app.getSystemService(NotificationManager::class.java)!!
    stub.book("A", "1")
    stub.book("B", "2")
    val first = run("stale", "r1")
    await { prefs.getLong("last", 0) == 2L }
    // Three notifications are shown: the foreground notice and alerts 1 and 2. The stored pair
    // equals the pair the stub issued on refresh.
    assertEquals("3 ${stub.token} ${stub.refresh}", "${shown.activeNotifications.size} ${prefs.all["token"]} ${prefs.all["refresh"]}")
    first.onDestroy()
    shown.cancelAll()
    stub.book("C", "3")
    run(stub.token, stub.refresh)
    await { prefs.getLong("last", 0) == 3L }
    // Id 1 here is the foreground notice. Alerts 1 and 2 are not posted again because last was
    // already 2.
    assertEquals(setOf(1, 3), shown.activeNotifications.map { it.id }.toSet())
  }

  @Test
  fun aRefusedRefreshEndsTheSession() {
    val refused = shadowOf(run("stale", "bad"))
    await { refused.isStoppedBySelf }
    // The refresh with "bad" is refused, so the token is removed and the service stops itself.
    assertEquals(false, prefs.contains("token"))
  }
}
