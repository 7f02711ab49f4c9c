/*
 * Wraps the server's training endpoints as blocking JSON-over-HTTPS calls: access requests,
 * activation by code or by a master token, target catalog, route geometry and chunked session
 * upload. Every public call builds a JSONObject body or query string and passes it through
 * request, which checks that the URL uses HTTPS, sets the shared headers, and turns any non-2xx
 * status into an ApiException that carries the server's error text. The two activation paths both
 * end in parseActivation, and catalog shares parseTargets with it. Catalog, route and sync calls
 * take the token and URL from the AuthSession that activation returned, plus the device key.
 */
package mx.lanrilix.training.data

import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import mx.lanrilix.training.BuildConfig
import mx.lanrilix.training.core.ActivationResult
import mx.lanrilix.training.core.AuthSession
import mx.lanrilix.training.core.CatalogResult
import mx.lanrilix.training.core.RoutePoint
import mx.lanrilix.training.core.TrackPoint
import mx.lanrilix.training.core.TrainingDifficulty
import mx.lanrilix.training.core.TrainingMode
import mx.lanrilix.training.core.TrainingSession
import mx.lanrilix.training.core.TrainingTarget
import mx.lanrilix.training.core.comparisonPercent
import org.json.JSONArray
import org.json.JSONObject

class TrainingApi {
    fun requestAccess(apiUrl: String, name: String, whatsapp: String, group: String) {
        // Rejects blank input with an IllegalArgumentException before any network traffic. The
        // group may be blank and is sent trimmed.
        require(name.isNotBlank() && whatsapp.isNotBlank()) { "Ingresa tu nombre y WhatsApp." }
        request(
            "$apiUrl?action=training-request",
            "POST",
            JSONObject().put("name", name.trim()).put("whatsapp", whatsapp.trim()).put("groupName", group.trim())
        )
    }

    fun activate(apiUrl: String, code: String, deviceKey: String): ActivationResult {
        // Checks the full URL here. Request only checks the part before '?', so a malformed or
        // non-HTTPS base fails before the body is built.
        validateUrl(apiUrl)
        val response = request(
            "$apiUrl?action=training-activate",
            "POST",
            JSONObject()
                .put("code", code.uppercase())
                .put("deviceKey", deviceKey)
                .put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                .put("appVersion", BuildConfig.VERSION_NAME)
        )
        return parseActivation(response, apiUrl)
    }

    fun activateFromMaster(masterApiUrl: String, masterToken: String): ActivationResult {
        validateUrl(masterApiUrl)
        val response = try {
            request(
                "$masterApiUrl?action=training.bridge",
                "POST",
                JSONObject().put("action", "training.bridge").put("appVersion", BuildConfig.VERSION_NAME),
                token = masterToken,
                headers = mapOf("X-VN-Token" to masterToken),
                timeoutMs = 12_000
            )
        } catch (error: ApiException) {
            // Only 400, 404 and 405 trigger the health probe. Any other status is rethrown
            // unchanged at the end of the catch.
            if (error.status == 400 || error.status == 404 || error.status == 405) {
                // Query the health endpoint to tell whether the server offers embedded training at all.
                val health = runCatching {
                    // The probe has its own 3 s timeout, and runCatching turns any failure into
                    // null. A failed probe therefore still leads to the "not available" message
                    // rather than a second network error.
                    request("$masterApiUrl?action=health", "GET", timeoutMs = 3_000)
                }.getOrNull()
                val capabilities = health?.optJSONObject("capabilities")
                if (health == null || capabilities == null || !capabilities.optBoolean("embeddedTraining")) {
                    // Builds a suffix from the reported version. A health version of "2.1.0" gives
                    // " 2.1.0", so the message starts "VN Admin 2.1.0 no tiene…". A missing or
                    // blank version gives an empty suffix.
                    val version = health?.optString("version")?.takeIf(String::isNotBlank)?.let { " $it" }.orEmpty()
                    throw ApiException(
                        "VN Admin$version no tiene disponible Training integrado. Actualiza VN Admin web a 2.2.0 o posterior, sincroniza Master y vuelve a abrir Training. No necesitas instalar ni activar la app independiente.",
                        error.status
                    )
                }
            }
            // Reached when the status was not 400/404/405, or when health reports embeddedTraining
            // as true. The original error then propagates as-is.
            throw error
        }
        return parseActivation(response, masterApiUrl.substringBeforeLast('/') + "/public-api.php")
    }

    private fun parseActivation(response: JSONObject, apiUrl: String): ActivationResult {
        val user = response.getJSONObject("user")
        // A missing activation object becomes an empty one, so the status falls back to "active"
        // and both dates to null.
        val activation = response.optJSONObject("activation") ?: JSONObject()
        val session = AuthSession(
            userId = user.getString("id"),
            userName = user.getString("name"),
            userLabel = user.optString("label"),
            token = response.getString("token"),
            apiUrl = apiUrl,
            activationStatus = activation.optString("status", "active"),
            expiresAt = activation.optString("expiresAt").takeIf(String::isNotBlank).takeUnless { it == "null" },
            offlineUntil = activation.optString("offlineUntil").takeIf(String::isNotBlank).takeUnless { it == "null" }
        )
        // A response without "targets" yields an empty target list rather than an error.
        return ActivationResult(session, parseTargets(response.optJSONArray("targets") ?: JSONArray()))
    }

    fun catalog(auth: AuthSession, deviceKey: String): CatalogResult {
        // The device key is URL-encoded because it goes into the query string as well as a header.
        val encoded = URLEncoder.encode(deviceKey, StandardCharsets.UTF_8.name())
        val data = request(
            "${auth.apiUrl}?action=training-catalog&device_key=$encoded",
            "GET",
            token = auth.token,
            headers = trainingHeaders(auth.token, deviceKey)
        )
        val activation = data.optJSONObject("activation") ?: JSONObject()
        return CatalogResult(
            targets = parseTargets(data.getJSONArray("targets")),
            activationStatus = activation.optString("status", "active"),
            expiresAt = activation.optString("expiresAt").takeIf(String::isNotBlank).takeUnless { it == "null" },
            offlineUntil = activation.optString("offlineUntil").takeIf(String::isNotBlank).takeUnless { it == "null" }
        )
    }

    fun routeGeometry(auth: AuthSession, deviceKey: String, routeId: String): List<RoutePoint> {
        val encodedDevice = URLEncoder.encode(deviceKey, StandardCharsets.UTF_8.name())
        val encodedRoute = URLEncoder.encode(routeId, StandardCharsets.UTF_8.name())
        val data = request(
            "${auth.apiUrl}?action=training-route&route_id=$encodedRoute&device_key=$encodedDevice&include_altitude=1",
            "GET",
            token = auth.token,
            headers = trainingHeaders(auth.token, deviceKey)
        )
        val points = data.getJSONArray("points")
        return buildList {
            for (index in 0 until points.length()) {
                val item = points.getJSONObject(index)
                add(
                    RoutePoint(
                        routeId = routeId,
                        sequence = index,
                        latitude = item.getDouble("lat"),
                        longitude = item.getDouble("lon"),
                        altitudeM = item.optDouble("altitudeM", Double.NaN).takeIf { it.isFinite() }
                    )
                )
            }
        }
    }

    /**
     * Uploads one slice of a session's track. The whole session summary is resent with each chunk,
     * pointOffset tells where these points belong, and finalize is passed through as given.
     */
    fun syncChunk(
        auth: AuthSession,
        deviceKey: String,
        session: TrainingSession,
        points: List<TrackPoint>,
        offset: Int,
        finalize: Boolean
    ) {
        val encoded = URLEncoder.encode(deviceKey, StandardCharsets.UTF_8.name())
        val pointArray = JSONArray()
        points.forEach { point ->
            pointArray.put(
                JSONObject()
                    .put("sequence", point.sequence)
                    .put("latitude", point.latitude)
                    .put("longitude", point.longitude)
                    .put("altitudeM", point.altitudeM)
                    .put("accuracyM", point.accuracyM)
                    .put("recordedAt", point.recordedAt)
                    .put("distanceM", point.distanceM ?: JSONObject.NULL)
                    .put("altitudeValid", point.altitudeValid)
            )
        }
        request(
            "${auth.apiUrl}?action=training-session-sync&device_key=$encoded",
            "POST",
            JSONObject()
                .put("id", session.id)
                .put("targetId", session.targetId)
                .put("targetName", session.targetName)
                .put("targetDistanceKm", session.targetDistanceKm)
                .put("targetGainM", session.targetGainM)
                .put("targetLossM", session.targetLossM)
                .put("targetMinutes", session.targetMinutes)
                .put("startedAt", session.startedAt)
                .put("finishedAt", session.finishedAt ?: JSONObject.NULL)
                .put("activeElapsedMs", session.activeElapsedMs)
                .put("distanceM", session.distanceM)
                .put("elevationGainM", session.elevationGainM)
                .put("elevationLossM", session.elevationLossM)
                .put("trainingMode", session.mode.name)
                .put("experience", session.experience)
                .put("maxElevationM", session.maxElevationM ?: JSONObject.NULL)
                .put("targetMaxElevationM", session.targetMaxElevationM ?: JSONObject.NULL)
                .put("similarityPercent", if (session.mode == TrainingMode.FREE) (session.comparisonPercent() ?: JSONObject.NULL) else JSONObject.NULL)
                .put("pointOffset", offset)
                .put("points", pointArray)
                .put("finalize", finalize),
            token = auth.token,
            headers = trainingHeaders(auth.token, deviceKey)
        )
    }

    /**
     * Sent alongside the Bearer header, so training calls carry the token in both places.
     */
    internal fun trainingHeaders(token: String, deviceKey: String): Map<String, String> =
        mapOf("X-VN-Device-Key" to deviceKey, "X-VN-Training-Token" to token)

    /**
     * id, name, distanceKm, the two elevation values, targetMinutes and version are required, and
     * a missing one throws. experience, sortOrder (default 0), difficulty and maxElevationM are
     * optional.
     */
    private fun parseTargets(array: JSONArray): List<TrainingTarget> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            add(
                TrainingTarget(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    experience = item.optString("experience"),
                    distanceKm = item.getDouble("distanceKm"),
                    elevationGainM = item.getDouble("elevationGainM"),
                    elevationLossM = item.getDouble("elevationLossM"),
                    targetMinutes = item.getInt("targetMinutes"),
                    version = item.getInt("version"),
                    sortOrder = item.optInt("sortOrder", 0),
                    difficulty = TrainingDifficulty.fromApi(item.optString("difficulty")),
                    maxElevationM = item.optDouble("maxElevationM", Double.NaN).takeIf { it.isFinite() }
                )
            )
        }
    }

    internal fun request(
        url: String,
        method: String,
        body: JSONObject? = null,
        token: String? = null,
        headers: Map<String, String> = emptyMap(),
        timeoutMs: Int = 30_000
    ): JSONObject {
        // Only the part before '?' is validated, so query values cannot make a valid base URL look
        // malformed.
        val safeUrl = url.substringBefore('?')
        validateUrl(safeUrl)
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // The connect timeout is capped at 10 s while the read timeout uses the full value.
            // The default 30_000 gives 10 s to connect and 30 s to read, and the 3_000 health
            // probe gives 3 s for each.
            connectTimeout = minOf(10_000, timeoutMs)
            readTimeout = timeoutMs
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-VN-App-Version", BuildConfig.VERSION_NAME)
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            // Extra headers are applied last, so an entry with the same name replaces an earlier
            // header.
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
        }
        return try {
            if (body != null) {
                connection.doOutput = true
                // The body is sent as UTF-8 bytes, matching the declared Content-Type charset.
                connection.outputStream.use { stream -> stream.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // errorStream can be null for some failures. The safe call and orEmpty then give an
            // empty text.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An empty or non-JSON body becomes an empty object. Errors then fall back to the
            // generic message, and a successful call returns an empty object, which makes later
            // required-key reads throw.
            val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrDefault(JSONObject())
            if (status !in 200..299) {
                throw ApiException(json.optString("error", "No se pudo conectar con VN Admin."), status)
            }
            json
        } finally {
            // Runs on success and on any exception, including the ApiException thrown just above.
            connection.disconnect()
        }
    }

    private fun validateUrl(value: String) {
        // A value URL cannot parse becomes an ApiException with no status. Any scheme other than
        // https is rejected next.
        val url = runCatching { URL(value) }.getOrNull() ?: throw ApiException("La dirección de VN Admin no es válida.")
        if (url.protocol != "https") throw ApiException("VN Admin debe usar una conexión HTTPS.")
    }
}
