package mx.lanrilix.training.data

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import mx.lanrilix.training.core.AuthSession
import mx.lanrilix.training.core.SessionStatus
import mx.lanrilix.training.core.SyncStatus
import mx.lanrilix.training.core.TrackPoint
import mx.lanrilix.training.core.TrainingMode
import mx.lanrilix.training.core.TrainingSession
import org.json.JSONObject

/**
 * Restores the account's synced activities from VN Admin, each one that the database allows (not
 * present, not deleted here), and returns how many came back. The fields are the ones that
 * TrainingApi.syncChunk sends, so an activity comes back as it went. Nothing more is written once
 * stillSameAccount() answers false.
 */
fun recoverHistory(
    api: TrainingApi,
    auth: AuthSession,
    deviceKey: String,
    database: TrainingDatabase,
    stillSameAccount: () -> Boolean,
): Int {
    val encoded = URLEncoder.encode(deviceKey, StandardCharsets.UTF_8.name())
    val activities = api.request(
        "${auth.apiUrl}?action=training-history&device_key=$encoded",
        "GET",
        token = auth.token,
        headers = api.trainingHeaders(auth.token, deviceKey),
    ).getJSONArray("activities")
    var restored = 0
    for (index in 0 until activities.length()) {
        if (!stillSameAccount()) break
        val item = activities.getJSONObject(index)
        val id = item.getString("id")
        if (!database.canRestore(id)) continue
        val pointArray = item.getJSONArray("points")
        val points = (0 until pointArray.length()).map { pointArray.getJSONObject(it).trackPoint(id) }
        if (database.restoreActivity(item.session(id, points.size), points)) restored++
    }
    return restored
}

private fun JSONObject.nullableDouble(name: String): Double? = if (isNull(name)) null else getDouble(name)

private fun JSONObject.session(id: String, pointCount: Int) = TrainingSession(
    id = id, targetId = getString("targetId"), targetName = getString("targetName"),
    targetDistanceKm = getDouble("targetDistanceKm"), targetGainM = getDouble("targetGainM"),
    targetLossM = getDouble("targetLossM"), targetMinutes = getInt("targetMinutes"),
    startedAt = getLong("startedAt"), finishedAt = if (isNull("finishedAt")) null else getLong("finishedAt"),
    lastResumedAt = null, activeElapsedMs = getLong("activeElapsedMs"), status = SessionStatus.FINISHED,
    distanceM = getDouble("distanceM"), elevationGainM = getDouble("elevationGainM"),
    elevationLossM = getDouble("elevationLossM"), routeDriftM = null, syncStatus = SyncStatus.SYNCED,
    pointCount = pointCount, mode = TrainingMode.valueOf(getString("trainingMode")),
    experience = optString("experience"), maxElevationM = nullableDouble("maxElevationM"),
    targetMaxElevationM = nullableDouble("targetMaxElevationM"),
    similarityPercent = if (isNull("similarityPercent")) null else getInt("similarityPercent"),
)

private fun JSONObject.trackPoint(sessionId: String) = TrackPoint(
    sessionId = sessionId, sequence = getInt("sequence"), latitude = getDouble("latitude"),
    longitude = getDouble("longitude"), altitudeM = getDouble("altitudeM"),
    accuracyM = getDouble("accuracyM").toFloat(), recordedAt = getLong("recordedAt"),
    distanceM = nullableDouble("distanceM"), altitudeValid = getBoolean("altitudeValid"),
)
