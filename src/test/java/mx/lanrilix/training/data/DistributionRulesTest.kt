/*
 * Tests update distribution under Robolectric: which release JSON AppRelease.parse accepts, how
 * AppDistribution.check stores or clears the release from the VN Admin replacement, how download
 * and verify refuse files, and which links secureDownloadUrl allows. prefs reads the preferences
 * the distribution keeps its release in.
 */
package mx.lanrilix.training.data

import java.io.File
import java.security.MessageDigest
import mx.lanrilix.training.TestSupport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DistributionRulesTest {
    private val app get() = TestSupport.app
    private val prefs get() = TestSupport.preferences("training_distribution")
    /**
     * SHA-256 as lowercase hex, two digits per byte, 64 characters in all.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test fun releaseParsesOnlyCompleteNewerReleases() {
        // Starts from a complete release; an override with Unit removes the key, null stores JSON
        // null and anything else replaces the value.
        fun rel(vararg kv: Pair<String, Any?>) = JSONObject().apply {
            listOf("code" to 26, "version" to " 1.11.0 ", "notes" to "n", "url" to "https://vn.example/a.apk", "sha256" to "ab")
                .plus(kv).forEach { (k, v) -> if (v == Unit) remove(k) else put(k, v ?: JSONObject.NULL) }
        }
        assertNull(AppRelease.parse(null))
        val r = AppRelease.parse(rel())!!
        // The version comes back trimmed.
        assertEquals(AppRelease(26, "1.11.0", "n", "https://vn.example/a.apk", "ab"), r)
        assertEquals(r, AppRelease.parse(r.json()))
        assertEquals("", AppRelease.parse(rel("notes" to Unit))!!.notes)
        // Code 25 is refused while 26 passes, as is a code that is not a number.
        assertNull(AppRelease.parse(rel("code" to 25))); assertNull(AppRelease.parse(rel("code" to "x")))
        assertNull(AppRelease.parse(rel("code" to Unit))); assertNull(AppRelease.parse(rel("version" to Unit)))
        assertNull(AppRelease.parse(rel("url" to null))); assertNull(AppRelease.parse(rel("sha256" to "  ")))
    }

    @Test fun checkStoresTheReleaseAndDownloadRefusesWhatItCannotVerify() {
        val server = TestSupport.backend()
        try {
            assertTrue(AppDistribution.check(app, server.apiUrl(), announce = false))
            // The release arrives after check returns, hence the wait.
            TestSupport.waitUntil { AppDistribution.release != null }
            val release = AppDistribution.release!!
            assertEquals(release, AppRelease.parse(JSONObject(prefs.getString("release", null)!!)))
            assertEquals(26, release.code); assertEquals("1.11.0", release.version)
            // The download link points at the same server as the API URL.
            assertEquals(server.apiUrl().replace("public-api.php", "downloads/vn-training-1.11.0.apk"), release.url)
            assertEquals(sha("placeholder build of VN Training 1.11.0 (not a real APK)\n".toByteArray()), release.sha256)
            assertFalse(AppDistribution.check(app, server.apiUrl().replace("https:", "http:"), announce = false))

            // Stores r, reloads it with initialize, then downloads; each refusal must leave
            // readyCode 0, no finished or partial file, and a status message.
            fun download(r: AppRelease): String? {
                prefs.edit().putString("release", r.json().toString()).commit(); AppDistribution.initialize(app)
                assertEquals(r, AppDistribution.release)
                AppDistribution.download(app); TestSupport.waitUntil { !AppDistribution.busy }
                assertEquals(0, AppDistribution.readyCode)
                assertFalse(File(app.cacheDir, "updates/training.apk").exists()); assertFalse(File(app.cacheDir, "updates/download.part").exists())
                return AppDistribution.status
            }
            assertEquals("El enlace de actualización debe usar HTTPS.", download(release.copy(url = release.url.replace("https:", "http:"))))
            assertEquals("El archivo no coincide con la publicación. Descárgalo de nuevo.", download(release.copy(sha256 = "0".repeat(64))))
            // The served release passes the link and hash checks and fails only as an APK.
            assertEquals("El archivo no es una aplicación Android válida.", download(release))
        } finally { server.stop() }
        // A seed without a release still counts as a successful check and removes the stored
        // release.
        val empty = TestSupport.backend { it.remove("release") }
        try {
            assertTrue(AppDistribution.check(app, empty.apiUrl(), announce = false))
            TestSupport.waitUntil { AppDistribution.release == null }
            assertNull(prefs.getString("release", null))
        } finally { empty.stop() }
    }

    @Test fun verifyAndUrlRules() {
        val file = File(app.cacheDir, "x.apk").apply { writeText("no es un apk") }
        val r = AppRelease(26, "1.11.0", "", "https://vn.example/x.apk", sha(file.readBytes()))
        assertEquals("El archivo no coincide con la publicación. Descárgalo de nuevo.",
            assertThrows(IllegalArgumentException::class.java) { AppDistribution.verify(app, file, r.copy(sha256 = r.sha256.uppercase())) }.message)
        assertEquals("El archivo no es una aplicación Android válida.",
            assertThrows(IllegalStateException::class.java) { AppDistribution.verify(app, file, r) }.message)
        assertTrue(secureDownloadUrl("https://vn.example/a.apk")); assertTrue(secureDownloadUrl("HTTPS://vn.example:8443/a.apk"))
        // Plain http, other schemes, user info in the link, a missing host or scheme, and the
        // empty string are all refused.
        listOf("http://vn.example/a.apk", "ftp://vn.example/a.apk", "https://user:pw@vn.example/a.apk", "https:///a.apk", "vn.example/a.apk", "")
            .forEach { assertFalse(it, secureDownloadUrl(it)) }
    }
}
