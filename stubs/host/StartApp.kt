/*
 * The start (README): Robolectric stands in for the phone. Starts the VN Admin replacement, points
 * this process's HTTPS at its certificate, launches MainActivity as a user launches the app and
 * writes what the screen shows to target/start-screen.png. Run: mvn test -Dtest=StartApp
 * (TestSupport.online is the tests' own switch for the emulated network).
 */
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.nio.file.Paths
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import mx.lanrilix.training.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import vnadmin.VnAdminServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        val server = VnAdminServer.start(Paths.get("stubs/server/seed.json"), Integer.getInteger("vn.port", 0))
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory())
        // The phone is online, as a user's phone with a validated network is.
        mx.lanrilix.training.TestSupport.online(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The welcome animation plays for about a second before the first screen; its closing
        // pause is a coroutine delay, which waits in real time.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("VN Admin replacement: ${server.apiUrl()}")
        println("Screen: ${png.absolutePath}")
        server.stop()
    }
}
