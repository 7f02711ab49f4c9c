/*
 * Checks a server endpoint for a newer release and saves it to shared preferences. It can then
 * post a one-time notification, download the APK over HTTPS with manual redirects and a size cap,
 * verify it, and open the system installer. Release, busy, status, readyCode and dismissedCode are
 * Compose state, and background work hands its updates to them through the main-thread handler.
 * The usual order is initialize, then check (from the periodic job or on demand), then download,
 * then install, which refuses to run until readyCode equals the current release code.
 */
package mx.lanrilix.training.data

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.atomic.AtomicBoolean
import mx.lanrilix.training.BuildConfig
import mx.lanrilix.training.MainActivity
import org.json.JSONObject

/** Verified direct-update coordinator. */
object AppDistribution {
  var release by mutableStateOf<AppRelease?>(null); private set
  var busy by mutableStateOf(false); private set
  var status by mutableStateOf<String?>(null); private set
  var readyCode by mutableStateOf(0); private set
  var dismissedCode by mutableStateOf(0); private set
  /**
   * checking lets only one check run at a time, and main carries state changes from worker threads
   * back to the UI thread.
   */
  private val checking = AtomicBoolean(false); private val main = Handler(Looper.getMainLooper())
  private fun prefs(c: Context) = c.getSharedPreferences("training_distribution", Context.MODE_PRIVATE)
  /**
   * Only verified downloads are copied to this path, so initialize treats its presence as proof
   * that readyCode still applies.
   */
  private fun apk(c: Context) = File(c.cacheDir, "updates/training.apk")

  fun initialize(c: Context) {
    val p = prefs(c)
    // A missing entry falls back to the "{}" default, and if parsing throws, release stays null.
    release = runCatching { AppRelease.parse(JSONObject(p.getString("release", "{}")!!)) }.getOrNull()
    // If the cached APK was cleared, readyCode drops to 0, which blocks install until the file is
    // downloaded again.
    dismissedCode = p.getInt("dismissed", 0); readyCode = if (apk(c).isFile) p.getInt("readyCode", 0) else 0
    val js = c.getSystemService(JobScheduler::class.java)
    // The job is scheduled only when it is not already pending, so repeated calls do not reset its
    // timer. It runs every 6 × 60 × 60,000 ms, which is 21,600,000 ms or six hours, on any
    // network, and it persists across reboots.
    if (js.getPendingJob(24092) == null) {
      val service = ComponentName(c, UpdateCheckJob::class.java)
      js.schedule(JobInfo.Builder(24092, service).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(6L * 60 * 60_000).setPersisted(true).build())
    }
  }

  fun check(c: Context, apiUrl: String, announce: Boolean = true): Boolean {
    // A caller that arrives while another check is in progress gets false at once. The finally
    // block always clears the flag.
    if (!checking.compareAndSet(false, true)) return false
    return try {
      val json = TrainingApi().request("$apiUrl?action=training-distribution", "GET", timeoutMs = 12_000)
      val item = AppRelease.parse(json.optJSONObject("release")); val p = prefs(c)
      // A null release writes a null string, which removes the key. The state change is posted to
      // the main thread because this may run on the job's thread.
      p.edit().putString("release", item?.json()?.toString()).apply(); main.post { release = item }
      // Notification happens once per release code. "notified" is saved only after a notification
      // is actually posted, so a later check retries if notifications were blocked.
      if (announce && item != null && p.getInt("notified", 0) != item.code) {
        val nm = c.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("training_updates", "Actualizaciones", NotificationManager.IMPORTANCE_DEFAULT))
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older devices rely
        // on areNotificationsEnabled alone.
        val canNotify = nm.areNotificationsEnabled() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
          c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        if (canNotify) {
          val open = PendingIntent.getActivity(c, 24092, Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
          nm.notify(24092, Notification.Builder(c, "training_updates").setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("VN Training ${item.version} disponible").setContentText("Toca para ver las novedades y actualizar.")
            .setContentIntent(open).setAutoCancel(true).build()); p.edit().putInt("notified", item.code).apply()
        }
      }
      // True means the request and parse succeeded, even when no release was published. Any
      // exception yields false.
      true
    } catch (_: Exception) { false } finally { checking.set(false) }
  }

  /**
   * With no release known, 0 is stored.
   */
  fun dismiss(c: Context) { dismissedCode = release?.code ?: 0; prefs(c).edit().putInt("dismissed", dismissedCode).apply() }

  fun download(c: Context) {
    val current = release ?: return
    if (busy) return
    busy = true; status = "Descargando actualización…"
    Thread {
      // Bytes go to a separate part file, so a failed or rejected download never overwrites a
      // previously verified APK.
      val target = apk(c); target.parentFile!!.mkdirs(); val part = File(target.parentFile, "download.part")
      try {
        var url = current.url; var conn: HttpURLConnection? = null
        // There are at most six connection attempts. Every hop is checked for HTTPS before
        // connecting, so a redirect to plain HTTP fails the download. A non-3xx response leaves
        // conn open for the checks that follow.
        for (redirect in 0..5) {
          require(secureDownloadUrl(url)) { "El enlace de actualización debe usar HTTPS." }
          conn = (URL(url).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false; connectTimeout = 15_000; readTimeout = 30_000 }
          val code = conn.responseCode
          if (code !in 300..399) break
          val next = conn.getHeaderField("Location"); conn.disconnect()
          // A relative Location header is resolved against the URL that returned it.
          url = URL(URL(url), requireNotNull(next) { "El enlace de descarga no es válido." }).toString()
          if (redirect == 5) error("Demasiadas redirecciones al descargar.")
        }
        val active = conn ?: error("Demasiadas redirecciones al descargar.")
        if (active.responseCode != 200) { active.disconnect(); error("No se pudo descargar la actualización.") }
        try {
          // An unknown length is reported as -1 and passes this check. The loop below enforces the
          // same 104,857,600-byte cap on the bytes actually received.
          require(active.contentLengthLong <= 100L * 1024 * 1024) { "El archivo excede el tamaño permitido." }
          active.inputStream.use { input -> part.outputStream().use { output ->
            val buffer = ByteArray(65_536); var total = 0L
            while (true) { val read = input.read(buffer); if (read < 0) break; total += read
              require(total <= 100L * 1024 * 1024); output.write(buffer, 0, read) }
          } }
        } finally { active.disconnect() }
        // Only a file that passes every check is copied to the target, and then the part file is
        // removed.
        verify(c, part, current); part.copyTo(target, overwrite = true); part.delete()
        prefs(c).edit().putInt("readyCode", current.code).apply()
        // readyCode is saved to preferences first, so it survives a restart as long as the APK
        // file remains.
        main.post { readyCode = current.code; status = "Lista para instalar. Se conservarán tus actividades y tu acceso." }
      } catch (e: Throwable) {
        // Failed require and error calls carry the user-facing messages shown here.
        part.delete(); main.post { status = e.message ?: "No se pudo descargar. Intenta de nuevo con Internet." }
      } finally { main.post { busy = false } }
    }.start()
  }

  @Throws(PackageManager.NameNotFoundException::class, IOException::class, NoSuchAlgorithmException::class)
  internal fun verify(c: Context, file: File, expected: AppRelease) {
    // The digest is hex-encoded in lowercase and compared case-sensitively with the published
    // sha256.
    val digest = MessageDigest.getInstance("SHA-256"); file.inputStream().use { input ->
      val buffer = ByteArray(65_536); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
    }
    require(digest.digest().joinToString("") { "%02x".format(it) } == expected.sha256) { "El archivo no coincide con la publicación. Descárgalo de nuevo." }
    // GET_SIGNING_CERTIFICATES replaced GET_SIGNATURES in API 28, and the signer fields read below
    // follow the same split.
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    val archiveInfo = c.packageManager.getPackageArchiveInfo(file.path, flags) ?: error("El archivo no es una aplicación Android válida.")
    val installed = c.packageManager.getPackageInfo(c.packageName, flags)
    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archiveInfo.longVersionCode else @Suppress("DEPRECATION") archiveInfo.versionCode.toLong()
    // The archive must be this same package, carry exactly the advertised code, and exceed this
    // build's version code; a matching hash alone does not prove it is an upgrade for this app.
    require(archiveInfo.packageName == c.packageName && code == expected.code.toLong() && code > BuildConfig.VERSION_CODE) { "La actualización no corresponde a esta app o versión." }
    // Debuggable builds are rejected even if everything else matches.
    require((archiveInfo.applicationInfo!!.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) { "Este archivo es de pruebas." }
    val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) installed.signingInfo!!.apkContentsSigners
      else @Suppress("DEPRECATION") installed.signatures
    // The certificate history is preferred when present, so an APK whose signing key was rotated
    // still lists the older certificates.
    val archive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archiveInfo.signingInfo!!.signingCertificateHistory ?: archiveInfo.signingInfo!!.apkContentsSigners
      else @Suppress("DEPRECATION") archiveInfo.signatures
    // Every signer of the installed app must appear among the archive's certificates, and an empty
    // installed set fails.
    require(current!!.isNotEmpty() && current.all { it in archive!! }) { "La firma de la actualización no es compatible." }
  }

  fun install(activity: Activity) {
    val current = release ?: return
    // Install is ignored while a download runs or when the ready file belongs to a different
    // release.
    if (busy || readyCode != current.code) return
    runCatching {
      // The cached file is verified again because it may have changed since the download.
      verify(activity, apk(activity), current)
      // Without permission to install unknown apps, the user is sent to that settings page for
      // this package and must tap Install again. Otherwise the APK is shared through FileProvider
      // under the "<package>.results" authority with read permission granted.
      if (!activity.packageManager.canRequestPackageInstalls()) {
        status = "Autoriza las actualizaciones de VN Training y regresa para tocar Instalar."
        activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
      } else activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(activity, "${activity.packageName}.results", apk(activity)), "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }.onFailure { status = it.message ?: "No se pudo abrir el instalador de Android." }
  }
}

/**
 * Only HTTPS URLs with a non-blank host and no user info are accepted, and an unparsable string
 * returns false.
 */
fun secureDownloadUrl(value: String) = runCatching { val u = URL(value); u.protocol == "https" && u.host.isNotBlank() && u.userInfo == null }.getOrDefault(false)
