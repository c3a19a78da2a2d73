package rf.zapisatsya.aika

import android.content.ClipboardManager
import android.content.pm.PackageInstaller.SessionParams

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableMap

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertKeepAliveTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = shadowOf(app)
  private val module = AlertKeepAlivePackage().createNativeModules(BridgeReactContext(app))[0] as AlertKeepAliveModule
  private var answer: Any? = null

  // A real PromiseImpl a call, but its rejection builds a native map: caught here
  private val promise get() = object : PromiseImpl(Callback { answer = it[0] }, null) {
    override fun reject(code: String?, message: String?, e: Throwable?, userInfo: WritableMap?) { answer = code }
  }

  private fun canInstall(can: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(can)

  private fun opened() = host.nextStartedActivity.run { "$action $type $dataString" }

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
    assertEquals("NO_FILE", answer)
    apk.writeBytes(ByteArray(4096))
    canInstall(false)
    module.canInstall(promise)
    assertEquals(false, answer)
    module.installApk("$apk", promise)
    assertEquals("NEED_PERMISSION", answer)
    module.requestInstallPermission()
    val settings = "android.settings.MANAGE_UNKNOWN_APP_SOURCES null package:rf.zapisatsya.aika"
    assertEquals(listOf(settings, settings), listOf(opened(), opened()))
    canInstall(true)
    module.installApk("file://$apk", promise)
    assertEquals("true android.intent.action.VIEW application/vnd.android.package-archive " +
      "content://rf.zapisatsya.aika.FileSystemFileProvider/cache/a.apk", "$answer ${opened()}")
  }
}
