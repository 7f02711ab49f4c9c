package mx.lanrilix.training.data

import mx.lanrilix.training.BuildConfig
import org.json.JSONObject

/** A published build of VN Training, as training-distribution describes it. */
data class AppRelease(
    val code: Int,
    val version: String,
    val notes: String,
    val url: String,
    val sha256: String,
) {
    fun json(): JSONObject = JSONObject().put("code", code).put("version", version)
        .put("notes", notes).put("url", url).put("sha256", sha256)

    companion object {
        /** Null for a missing or malformed release, and for one that is not newer than this app. */
        fun parse(json: JSONObject?): AppRelease? {
            if (json == null) return null
            fun text(name: String) = if (json.isNull(name)) "" else json.optString(name).trim()
            val code = json.optInt("code")
            if (code <= BuildConfig.VERSION_CODE) return null
            val release = AppRelease(code, text("version"), text("notes"), text("url"), text("sha256"))
            return release.takeIf { it.version.isNotEmpty() && it.url.isNotEmpty() && it.sha256.isNotEmpty() }
        }
    }
}
