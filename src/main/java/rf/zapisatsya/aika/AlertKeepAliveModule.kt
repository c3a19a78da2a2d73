/*
 * Gives React Native JavaScript native helpers under the name AlertKeepAlive: copying to the
 * clipboard, starting and stopping the alert keep-alive service, and installing a downloaded APK.
 * For an install, canInstall and requestInstallPermission check and request the per-app
 * unknown-sources permission. installApk then validates the file and repeats that permission
 * check. It abandons this app's pending PackageInstaller sessions and opens the system installer
 * on a FileProvider content URI.
 */
package rf.zapisatsya.aika

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File

class AlertKeepAliveModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {
  override fun getName() = "AlertKeepAlive"

  @ReactMethod
  fun copyText(text: String, promise: Promise) {
    try {
      val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      cm.setPrimaryClip(ClipData.newPlainText("aika", text))
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("CLIPBOARD", e.message, e)
    }
  }

  @ReactMethod
  fun start(token: String, refresh: String, api: String) {
    // A blank token means no credentials, so the service is not started; refresh and api are
    // passed on unchecked.
    if (token.isBlank()) return
    AlertKeepAliveService.start(ctx, token, refresh, api)
  }

  @ReactMethod
  fun stop() {
    AlertKeepAliveService.stop(ctx)
  }

  @ReactMethod
  fun canInstall(promise: Promise) {
    // Before Android O, unknown-source installs were a global setting, so true is returned; from O
    // on, this app's own permission is queried.
    promise.resolve(
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) true
      else ctx.packageManager.canRequestPackageInstalls(),
    )
  }

  @ReactMethod
  fun requestInstallPermission() {
    // Below O there is no per-app settings screen to open, so the call does nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
    i.data = Uri.parse("package:${ctx.packageName}")
    // NEW_TASK is required because the activity is started from a non-Activity context.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    ctx.startActivity(i)
  }

  @ReactMethod
  fun clearInstallSessions(promise: Promise) {
    try {
      val pi = ctx.packageManager.packageInstaller
      // Abandoning one session can fail without stopping the loop over the others.
      for (s in pi.mySessions.toList()) {
        try { pi.abandonSession(s.sessionId) } catch (_: Exception) {}
      }
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("SESSIONS", e.message, e)
    }
  }

  @ReactMethod
  fun installApk(path: String, promise: Promise) {
    val f = File(path.removePrefix("file://"))
    if (!f.exists() || f.length() < 1024) {
      promise.reject("NO_FILE", "APK не скачался")
      return
    }
    // If the permission is missing, the settings screen opens and the call rejects; the caller
    // must call installApk again once the user allows it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.packageManager.canRequestPackageInstalls()) {
      requestInstallPermission()
      promise.reject("NEED_PERMISSION", "Разрешите установку из этого источника")
      return
    }
    // Сбрасываем незавершённые сессии установщика; ошибки игнорируются
    try {
      val pi = ctx.packageManager.packageInstaller
      for (s in pi.mySessions.toList()) {
        try { pi.abandonSession(s.sessionId) } catch (_: Exception) {}
      }
    } catch (_: Exception) {}
    try {
      // getUriForFile throws if this authority or the file's directory is not configured, and the
      // catch below reports that as INSTALL.
      val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.FileSystemFileProvider", f)
      val i = Intent(Intent.ACTION_VIEW)
      i.setDataAndType(uri, "application/vnd.android.package-archive")
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      // Явно даём установщикам право чтения
      ctx.grantUriPermission("com.android.packageinstaller", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      ctx.grantUriPermission("com.google.android.packageinstaller", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      ctx.startActivity(i)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("INSTALL", e.message ?: "Не получилось открыть установку", e)
    }
  }
}
