/*
 * Keeps the training catalogue, recorded sessions with their GPS points, route geometry and
 * per-session feedback flags in a local SQLite database, and maps rows to and from the core model
 * types. A session starts in createSession and moves through beginPrepared, pause, resume and
 * finish; each of those four reads the current row, writes only when its status allows, and
 * returns the session read back (or null). While a session is open, appendPoint stores each point
 * with the running totals. Finished sessions carry a sync status driven by pendingSessions,
 * markSync and queueHistoryMetadataSync, and deleteHistory and restoreActivity use deleted_history
 * to keep removed sessions from returning. Every public method is @Synchronized on the instance,
 * so calls from different threads run one at a time.
 */
package mx.lanrilix.training.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID
import mx.lanrilix.training.core.FreeTraining
import mx.lanrilix.training.core.RoutePoint
import mx.lanrilix.training.core.SessionStatus
import mx.lanrilix.training.core.SyncStatus
import mx.lanrilix.training.core.TrackPoint
import mx.lanrilix.training.core.TrainingDifficulty
import mx.lanrilix.training.core.TrainingMode
import mx.lanrilix.training.core.TrainingProgressCalculator
import mx.lanrilix.training.core.TrainingSession
import mx.lanrilix.training.core.TrainingTarget

/**
 * Schema version 9 of vn_training.db; SQLiteOpenHelper opens the file on the first
 * readableDatabase or writableDatabase access, running onConfigure and then onCreate or onUpgrade.
 */
class TrainingDatabase(context: Context) :
    SQLiteOpenHelper(context, "vn_training.db", null, 9) {

    // Destructivo: borra completamente la información local del entrenamiento.
    @Synchronized fun clearPreviousAccount() {
        // One transaction, so either all five tables are emptied or none is; feedback rows go too,
        // through the ON DELETE CASCADE on sessions, which needs the foreign keys turned on in
        // onConfigure.
        writableDatabase.beginTransaction()
        try {
            // points is emptied before sessions; with cascades on, deleting sessions would remove
            // the points anyway.
            listOf("points", "sessions", "route_points", "targets", "deleted_history")
                .forEach { writableDatabase.delete(it, null, null) }
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
    }

    /**
     * Builds the tables in their older shape and then calls the same helpers the upgrade path
     * uses, so a fresh install and an upgraded one end with the same columns.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE targets(
                id TEXT PRIMARY KEY, name TEXT NOT NULL, experience TEXT NOT NULL,
                distance_km REAL NOT NULL, gain_m REAL NOT NULL, loss_m REAL NOT NULL,
                target_minutes INTEGER NOT NULL, version INTEGER NOT NULL,
                sort_order INTEGER NOT NULL DEFAULT 0, difficulty TEXT NOT NULL DEFAULT 'media',
                cached_at INTEGER NOT NULL, catalog_max_elevation_m REAL
            )""".trimIndent())
        db.execSQL("""CREATE TABLE sessions(
                id TEXT PRIMARY KEY, target_id TEXT NOT NULL, target_name TEXT NOT NULL,
                target_distance_km REAL NOT NULL, target_gain_m REAL NOT NULL,
                target_loss_m REAL NOT NULL, target_minutes INTEGER NOT NULL,
                started_at INTEGER NOT NULL, finished_at INTEGER, last_resumed_at INTEGER,
                active_elapsed_ms INTEGER NOT NULL DEFAULT 0, status TEXT NOT NULL,
                distance_m REAL NOT NULL DEFAULT 0, gain_m REAL NOT NULL DEFAULT 0,
                loss_m REAL NOT NULL DEFAULT 0, sync_status TEXT NOT NULL DEFAULT 'LOCAL',
                last_sync_error TEXT, route_drift_m REAL
            )""".trimIndent())
        db.execSQL("""CREATE TABLE points(
                session_id TEXT NOT NULL, sequence INTEGER NOT NULL,
                latitude REAL NOT NULL, longitude REAL NOT NULL, altitude_m REAL NOT NULL,
                accuracy_m REAL NOT NULL, recorded_at INTEGER NOT NULL,
                PRIMARY KEY(session_id, sequence),
                FOREIGN KEY(session_id) REFERENCES sessions(id) ON DELETE CASCADE
            )""".trimIndent())
        // Historiales borrados localmente, que ya no deben restaurarse.
        db.execSQL("CREATE TABLE deleted_history(id TEXT PRIMARY KEY)")
        // route_points already includes altitude_m here, and feedback uses IF NOT EXISTS, so these
        // helpers are harmless on a new file.
        createRoutePointsTable(db)
        createFeedbackTable(db)
        // The ALTER TABLE statements inside need sessions and points to exist, so this call must
        // stay after their CREATE TABLE.
        addModeColumns(db)
        // Serves activeSession and history, which order by started_at descending.
        db.execSQL("CREATE INDEX idx_sessions_started ON sessions(started_at DESC)")
        db.execSQL("CREATE INDEX idx_points_session ON points(session_id, sequence)")
    }

    /**
     * Runs on every open, before onCreate or onUpgrade.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // Without this SQLite ignores REFERENCES clauses, and the cascades that deleteHistory and
        // clearPreviousAccount rely on for points and feedback would not fire.
        db.setForeignKeyConstraintsEnabled(true)
        db.enableWriteAheadLogging()
    }

    /**
     * Each step is keyed on oldVersion only, so a file jumping several versions runs every step it
     * missed, in the order written here.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // IF NOT EXISTS makes this step a no-op when the table is already there.
        if (oldVersion < 9 && newVersion >= 9) db.execSQL(
            "CREATE TABLE IF NOT EXISTS deleted_history(id TEXT PRIMARY KEY)")
        if (oldVersion < 2) db.execSQL("ALTER TABLE targets ADD COLUMN sort_order INTEGER NOT NULL DEFAULT 0")
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE sessions ADD COLUMN route_drift_m REAL")
            createRoutePointsTable(db)
        }
        if (oldVersion < 4) db.execSQL("ALTER TABLE targets ADD COLUMN difficulty TEXT NOT NULL DEFAULT 'media'")
        // Files at version 3 or 4 get the column by ALTER; files below 3 got route_points just
        // above from createRoutePointsTable, which already declares altitude_m, and a second ADD
        // of the same column would fail.
        if (oldVersion in 3..4) db.execSQL("ALTER TABLE route_points ADD COLUMN altitude_m REAL")
        if (oldVersion < 6) createFeedbackTable(db)
        // addModeColumns must run before the two UPDATEs, which write its new experience and
        // max_elevation_m columns.
        if (oldVersion < 7) {
            addModeColumns(db)
            // Congela la experiencia y completa la altitud máxima de los historiales anteriores.
            db.execSQL("UPDATE sessions SET experience=COALESCE((SELECT experience FROM targets WHERE targets.id=sessions.target_id),'Experiencia anterior')")
            // Takes the highest stored altitude of each session's points; a session with no points
            // gets NULL.
            db.execSQL("UPDATE sessions SET max_elevation_m=(SELECT MAX(altitude_m) FROM points WHERE points.session_id=sessions.id)")
        }
        if (oldVersion < 8 && newVersion >= 8) db.execSQL(
            "ALTER TABLE targets ADD COLUMN catalog_max_elevation_m REAL")
    }

    /**
     * Plain ALTER TABLE with no existence check, so it must run at most once per file: from
     * onCreate for new files, from onUpgrade below version 7 otherwise.
     */
    private fun addModeColumns(db: SQLiteDatabase) {
        // Existing rows default to ROUTE mode.
        db.execSQL("ALTER TABLE sessions ADD COLUMN mode TEXT NOT NULL DEFAULT 'ROUTE'")
        db.execSQL("ALTER TABLE sessions ADD COLUMN experience TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE sessions ADD COLUMN max_elevation_m REAL")
        db.execSQL("ALTER TABLE sessions ADD COLUMN target_max_elevation_m REAL")
        db.execSQL("ALTER TABLE sessions ADD COLUMN similarity_percent INTEGER")
        db.execSQL("ALTER TABLE points ADD COLUMN distance_m REAL")
        // Existing points count as having a valid altitude.
        db.execSQL("ALTER TABLE points ADD COLUMN altitude_valid INTEGER NOT NULL DEFAULT 1")
    }

    /**
     * session_id is the primary key, so a session has at most one feedback row; seen drives
     * pendingFeedback and notified drives claimCompletionNotification.
     */
    private fun createFeedbackTable(db: SQLiteDatabase) = db.execSQL("""CREATE TABLE IF NOT EXISTS feedback(
            session_id TEXT PRIMARY KEY REFERENCES sessions(id) ON DELETE CASCADE,
            kind TEXT NOT NULL, seen INTEGER NOT NULL DEFAULT 0,
            notified INTEGER NOT NULL DEFAULT 0)""".trimIndent())

    /**
     * Returns the oldest unseen feedback row, by insertion order, as a full session; if that
     * session row is gone the result is null.
     */
    @Synchronized fun pendingFeedback(): TrainingSession? = readableDatabase.rawQuery(
        "SELECT session_id FROM feedback WHERE seen=0 ORDER BY rowid LIMIT 1", null)
        .use { if (it.moveToFirst()) session(it.getString(0)) else null }

    /**
     * Marks the feedback as seen so pendingFeedback moves on to the next row; an unknown id
     * updates nothing.
     */
    @Synchronized fun dismissFeedback(id: String) {
        val values = ContentValues().apply { put("seen", 1) }
        writableDatabase.update("feedback", values, "session_id=?", arrayOf(id))
    }

    /**
     * Returns true only to the first caller for a 'complete' row, because the update also flips
     * notified and a second call matches no row; 'finished' rows are stored with notified already
     * 1, so they never match.
     */
    @Synchronized fun claimCompletionNotification(id: String): Boolean {
        val values = ContentValues().apply { put("notified", 1) }
        return writableDatabase.update(
            "feedback", values, "session_id=? AND kind='complete' AND notified=0", arrayOf(id)) == 1
    }

    /**
     * Without finished, only a ROUTE-mode session whose progress the calculator reports as
     * complete gets a 'complete' row; with finished, any session gets a 'finished' row that
     * replaces the earlier one.
     */
    private fun recordFeedback(session: TrainingSession, finished: Boolean = false) {
        // && binds tighter than ||, so this reads (FREE and not finished) or (not complete and not
        // finished).
        if (session.mode == TrainingMode.FREE && !finished ||
            !TrainingProgressCalculator.calculate(session).complete && !finished) return
        // Removes a prior 'complete' row so the insert below cannot be ignored on the primary key.
        if (finished) writableDatabase.delete("feedback", "session_id=?", arrayOf(session.id))
        val values = ContentValues().apply {
            put("session_id", session.id)
            put("kind", if (finished) "finished" else "complete")
            if (finished) put("notified", 1)
        }
        // CONFLICT_IGNORE keeps the first 'complete' row; later calls from appendPoint leave its
        // seen and notified flags as they are.
        writableDatabase.insertWithOnConflict(
            "feedback", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * altitude_m is nullable because route altitudes may be missing or non-finite.
     */
    private fun createRoutePointsTable(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE IF NOT EXISTS route_points(
                route_id TEXT NOT NULL, sequence INTEGER NOT NULL,
                latitude REAL NOT NULL, longitude REAL NOT NULL,
                altitude_m REAL,
                PRIMARY KEY(route_id, sequence)
            )""".trimIndent())
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_route_points_route ON route_points(route_id, sequence)")
    }

    /**
     * Replaces the whole catalogue in one transaction; if any insert throws, the rollback keeps
     * the old rows.
     */
    @Synchronized fun replaceTargets(targets: List<TrainingTarget>) {
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete("targets", null, null)
            // Every row of one refresh gets the same cached_at.
            val cachedAt = System.currentTimeMillis()
            targets.forEach { t ->
                val targetValues = ContentValues().apply {
                    put("id", t.id); put("name", t.name); put("experience", t.experience)
                    put("distance_km", t.distanceKm); put("gain_m", t.elevationGainM)
                    put("loss_m", t.elevationLossM)
                    put("target_minutes", t.targetMinutes); put("version", t.version)
                    put("cached_at", cachedAt); put("sort_order", t.sortOrder)
                    put("difficulty", t.difficulty.apiValue)
                    // NaN and infinite values are stored as NULL, which lets targets() fall back
                    // to route altitudes.
                    put("catalog_max_elevation_m", t.maxElevationM?.takeIf { it.isFinite() })
                }
                writableDatabase.insertOrThrow("targets", null, targetValues)
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * The catalogue maximum elevation comes first; otherwise it is the route's highest altitude,
     * but only when the route has at least two points and every one has an altitude. For example,
     * altitudes 100, NULL, 120 give NULL, because COUNT(altitude_m) is 2 against COUNT(*) 3.
     */
    @Synchronized fun targets(): List<TrainingTarget> {
        // Sort order is experience, then sort_order with 0 mapped to the largest 32-bit int so
        // unranked targets follow ranked ones, then name.
        readableDatabase.rawQuery(
            "SELECT *, COALESCE(catalog_max_elevation_m, " +
            "(SELECT CASE WHEN COUNT(*)>=2 AND COUNT(altitude_m)=COUNT(*) THEN MAX(altitude_m) END " +
            "FROM route_points WHERE route_id=targets.id)) max_elevation_m FROM targets " +
            "ORDER BY experience,CASE WHEN sort_order=0 THEN 2147483647 ELSE sort_order END,name",
            null).use { c ->
            val result = mutableListOf<TrainingTarget>()
            while (c.moveToNext()) result.add(target(c))
            return result
        }
    }

    /**
     * Swaps one route's geometry atomically; other routes are left alone.
     */
    @Synchronized fun replaceRoutePoints(routeId: String, points: List<RoutePoint>) {
        writableDatabase.beginTransaction()
        try {
            // Points of the old geometry are removed first, so the insertOrThrow calls below never
            // meet a (route_id, sequence) key already in use.
            writableDatabase.delete("route_points", "route_id=?", arrayOf(routeId))
            points.forEach { point ->
                val values = ContentValues().apply {
                    put("route_id", routeId); put("sequence", point.sequence)
                    put("latitude", point.latitude); put("longitude", point.longitude)
                    put("altitude_m", point.altitudeM?.takeIf { it.isFinite() })
                }
                writableDatabase.insertOrThrow("route_points", null, values)
            }
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
    }

    /**
     * Points come back in sequence order; an unknown route gives an empty list.
     */
    @Synchronized fun routePoints(routeId: String): List<RoutePoint> = readableDatabase.rawQuery(
        "SELECT * FROM route_points WHERE route_id=? ORDER BY sequence", arrayOf(routeId)
    ).use { c -> buildList { while (c.moveToNext()) add(routePoint(c)) } }

    /**
     * preparing creates the session in PREPARING with no resume time, so no time counts until
     * beginPrepared.
     */
    @Synchronized fun createSession(
        target: TrainingTarget,
        preparing: Boolean = false,
        mode: TrainingMode = TrainingMode.ROUTE,
    ): TrainingSession {
        // Throws IllegalStateException while any PREPARING, ACTIVE or PAUSED session exists.
        check(activeSession() == null) { "Ya existe un entrenamiento en curso." }
        val now = System.currentTimeMillis()
        // The target's figures are copied into the session, so later catalogue changes do not
        // alter it.
        val session = TrainingSession(
            id = UUID.randomUUID().toString(), targetId = target.id, targetName = target.name,
            targetDistanceKm = target.distanceKm, targetGainM = target.elevationGainM,
            targetLossM = target.elevationLossM, targetMinutes = target.targetMinutes,
            startedAt = now, finishedAt = null,
            lastResumedAt = if (preparing) null else now, activeElapsedMs = 0L,
            status = if (preparing) SessionStatus.PREPARING else SessionStatus.ACTIVE,
            distanceM = 0.0, elevationGainM = 0.0, elevationLossM = 0.0,
            routeDriftM = null, syncStatus = SyncStatus.LOCAL, pointCount = 0,
            mode = mode, experience = target.experience,
            targetMaxElevationM = target.maxElevationM
                ?: targets().firstOrNull { it.id == target.id && it.version == target.version }
                    ?.maxElevationM,
        )
        writableDatabase.insertOrThrow("sessions", null, values(session))
        return session
    }

    /**
     * If several open sessions exist, the one started most recently wins.
     */
    @Synchronized fun activeSession(): TrainingSession? =
        readableDatabase.rawQuery(
            "SELECT s.*, (SELECT COUNT(*) FROM points p WHERE p.session_id=s.id) point_count " +
            "FROM sessions s WHERE status IN ('PREPARING','ACTIVE','PAUSED') ORDER BY started_at DESC LIMIT 1", null
        ).use { if (it.moveToFirst()) session(it) else null }

    @Synchronized fun session(id: String): TrainingSession? =
        readableDatabase.rawQuery(
            "SELECT s.*, (SELECT COUNT(*) FROM points p WHERE p.session_id=s.id) point_count " +
            "FROM sessions s WHERE id=? LIMIT 1", arrayOf(id)
        ).use { if (it.moveToFirst()) session(it) else null }

    /**
     * Newest first; history holds only FINISHED sessions.
     */
    @Synchronized fun history(): List<TrainingSession> {
        readableDatabase.rawQuery(
            "SELECT s.*, (SELECT COUNT(*) FROM points p WHERE p.session_id=s.id) point_count " +
            "FROM sessions s WHERE status='FINISHED' ORDER BY started_at DESC", null
        ).use { c ->
            val result = mutableListOf<TrainingSession>()
            while (c.moveToNext()) result.add(session(c))
            return result
        }
    }

    /**
     * Oldest first, and includes every finished session not yet marked SYNCED, whatever other sync
     * status it has.
     */
    @Synchronized fun pendingSessions(): List<TrainingSession> = readableDatabase.rawQuery(
        "SELECT s.*, (SELECT COUNT(*) FROM points p WHERE p.session_id=s.id) point_count " +
        "FROM sessions s WHERE status='FINISHED' AND sync_status<>'SYNCED' ORDER BY started_at", null
    ).use { c -> buildList { while (c.moveToNext()) add(session(c)) } }

    /**
     * A session that is not ACTIVE comes back unchanged and nothing is written.
     */
    @Synchronized fun pause(id: String): TrainingSession? {
        val current = session(id) ?: return null
        if (current.status != SessionStatus.ACTIVE) return current
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("status", "PAUSED")
            // Stores whatever elapsedAt(now) returns and clears last_resumed_at, which marks the
            // clock as stopped.
            put("active_elapsed_ms", current.elapsedAt(now))
            putNull("last_resumed_at")
        }
        writableDatabase.update("sessions", values, "id=?", arrayOf(id))
        return session(id)
    }

    @Synchronized fun resume(id: String): TrainingSession? {
        val current = session(id) ?: return null
        // Only a PAUSED session changes; active_elapsed_ms is kept and a new resume time starts
        // the next run of time.
        if (current.status != SessionStatus.PAUSED) return current
        val values = ContentValues().apply {
            put("status", "ACTIVE"); put("last_resumed_at", System.currentTimeMillis())
        }
        writableDatabase.update("sessions", values, "id=?", arrayOf(id))
        return session(id)
    }

    /**
     * started_at is reset to the real start, so time spent preparing is not counted.
     */
    @Synchronized fun beginPrepared(id: String): TrainingSession? {
        val current = session(id) ?: return null
        if (current.status != SessionStatus.PREPARING) return current
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("status", "ACTIVE"); put("started_at", now); put("last_resumed_at", now)
        }
        // The status guard in the WHERE clause means a row that already left PREPARING is not
        // moved again.
        writableDatabase.update("sessions", values, "id=? AND status='PREPARING'", arrayOf(id))
        return session(id)
    }

    /**
     * A PREPARING session is deleted and yields null, so it never reaches the history.
     */
    @Synchronized fun finish(id: String): TrainingSession? {
        val current = session(id) ?: return null
        if (current.status == SessionStatus.FINISHED) return current
        if (current.status == SessionStatus.PREPARING) {
            writableDatabase.delete("sessions", "id=? AND status='PREPARING'", arrayOf(id))
            return null
        }
        val now = System.currentTimeMillis()
        // A FREE session takes the figures of the closest cached target plus the match percentage;
        // when closest returns null the session keeps the target it was created with.
        if (current.mode == TrainingMode.FREE) FreeTraining.closest(current, targets())?.let { match ->
            val target = match.target
            val values = ContentValues().apply {
                put("target_id", target.id); put("target_name", target.name)
                put("experience", target.experience); put("target_distance_km", target.distanceKm)
                put("target_gain_m", target.elevationGainM); put("target_loss_m", target.elevationLossM)
                put("target_minutes", target.targetMinutes)
                put("target_max_elevation_m", target.maxElevationM)
                put("similarity_percent", match.percent)
            }
            writableDatabase.update("sessions", values, "id=?", arrayOf(id))
        }
        // Clears the resume time, stores the final elapsed time and queues the session for sync.
        val values = ContentValues().apply {
            put("status", "FINISHED"); put("finished_at", now)
            put("active_elapsed_ms", current.elapsedAt(now)); putNull("last_resumed_at")
            put("sync_status", "PENDING")
        }
        writableDatabase.update("sessions", values, "id=?", arrayOf(id))
        // Reads the row back so the feedback reflects the updated target figures.
        return session(id)?.also { recordFeedback(it, finished = true) }
    }

    /**
     * distanceM, gainM and lossM are the session's running totals, not increments: they overwrite
     * the session row, and distanceM is also stored on the point as the distance at that moment.
     */
    @Synchronized fun appendPoint(point: TrackPoint, distanceM: Double, gainM: Double, lossM: Double) {
        // The point, the totals, the maximum elevation and any feedback commit together; if any
        // step throws, all of them roll back.
        writableDatabase.beginTransaction()
        try {
            val pointValues = ContentValues().apply {
                put("session_id", point.sessionId); put("sequence", point.sequence)
                put("latitude", point.latitude); put("longitude", point.longitude)
                put("altitude_m", point.altitudeM); put("accuracy_m", point.accuracyM)
                put("recorded_at", point.recordedAt); put("distance_m", distanceM)
                put("altitude_valid", if (point.altitudeValid) 1 else 0)
            }
            // A repeated sequence for a session, or a session id with no row, makes this throw and
            // cancels the whole append.
            writableDatabase.insertOrThrow("points", null, pointValues)
            val sessionValues = ContentValues().apply {
                put("distance_m", distanceM); put("gain_m", gainM); put("loss_m", lossM)
            }
            writableDatabase.update("sessions", sessionValues, "id=?", arrayOf(point.sessionId))
            // Only a valid, finite altitude may raise the maximum. For example, a stored maximum
            // of 120 with a point at 118 stays 120, and a NULL maximum becomes 118.
            if (point.altitudeValid && point.altitudeM.isFinite())
                writableDatabase.execSQL(
                    "UPDATE sessions SET max_elevation_m=CASE WHEN max_elevation_m IS NULL OR max_elevation_m<? THEN ? ELSE max_elevation_m END WHERE id=?",
                    arrayOf(point.altitudeM, point.altitudeM, point.sessionId))
            // Reads the totals just written, so a completion reached by this point is recorded in
            // the same transaction.
            session(point.sessionId)?.let { recordFeedback(it) }
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
    }

    /**
     * Pages through points in sequence order, 500 per page by default; the bound limit and offset
     * are passed as text.
     */
    @Synchronized fun points(sessionId: String, offset: Int = 0, limit: Int = 500): List<TrackPoint> =
        readableDatabase.rawQuery(
            "SELECT * FROM points WHERE session_id=? ORDER BY sequence LIMIT ? OFFSET ?",
            arrayOf(sessionId, limit.toString(), offset.toString())
        ).use { c -> buildList { while (c.moveToNext()) add(point(c)) } }

    /**
     * The point with the highest sequence, or null when the session has none.
     */
    @Synchronized fun lastPoint(sessionId: String): TrackPoint? =
        readableDatabase.rawQuery(
            "SELECT * FROM points WHERE session_id=? ORDER BY sequence DESC LIMIT 1", arrayOf(sessionId)
        ).use { if (it.moveToFirst()) point(it) else null }

    @Synchronized fun updateRouteDrift(id: String, routeDriftM: Double?) {
        val values = ContentValues().apply {
            // A null argument clears the stored drift.
            routeDriftM?.let { put("route_drift_m", it) } ?: putNull("route_drift_m")
        }
        writableDatabase.update("sessions", values, "id=?", arrayOf(id))
    }

    @Synchronized fun markSync(id: String, status: SyncStatus, error: String? = null) {
        val values = ContentValues().apply {
            put("sync_status", status.name)
            // Error text is cut to 500 characters, and a call with no error clears the previous
            // one.
            error?.let { put("last_sync_error", it.take(500)) } ?: putNull("last_sync_error")
        }
        writableDatabase.update("sessions", values, "id=?", arrayOf(id))
    }

    /**
     * Only FINISHED sessions that are not SYNCING can be deleted; their points and feedback
     * cascade away.
     */
    @Synchronized fun deleteHistory(id: String): Boolean {
        writableDatabase.beginTransaction()
        try {
            val deleted = writableDatabase.delete(
                "sessions", "id=? AND status='FINISHED' AND sync_status<>'SYNCING'", arrayOf(id)) == 1
            // The id is remembered so canRestore refuses it later; CONFLICT_IGNORE keeps a
            // repeated delete from failing.
            if (deleted) writableDatabase.insertWithOnConflict("deleted_history",
                null, ContentValues().apply { put("id", id) }, SQLiteDatabase.CONFLICT_IGNORE)
            writableDatabase.setTransactionSuccessful()
            return deleted
        } finally { writableDatabase.endTransaction() }
    }

    /**
     * False when the session still exists locally or was deleted here before.
     */
    @Synchronized fun canRestore(id: String): Boolean {
        if (session(id) != null) return false
        val deleted = readableDatabase.rawQuery("SELECT id FROM deleted_history WHERE id=?",
            arrayOf(id)).use { it.moveToFirst() }
        return !deleted
    }

    /**
     * Returns false without writing when the session cannot be restored; malformed input instead
     * throws IllegalArgumentException before the transaction starts.
     */
    @Synchronized fun restoreActivity(session: TrainingSession, points: List<TrackPoint>): Boolean {
        if (!canRestore(session.id)) return false
        // The point list must be complete: as many points as the session's pointCount, with
        // distinct sequences and all belonging to this session.
        require(session.status == SessionStatus.FINISHED && points.size == session.pointCount)
        require(points.map { it.sequence }.distinct().size == points.size)
        require(points.all { it.sessionId == session.id })
        writableDatabase.beginTransaction()
        try {
            // The restored copy is stored as already SYNCED with no resume time, so
            // pendingSessions does not send it again.
            writableDatabase.insertOrThrow("sessions", null,
                values(session.copy(lastResumedAt = null, syncStatus = SyncStatus.SYNCED)))
            // No feedback row is created for restored sessions.
            points.forEach { p -> writableDatabase.insertOrThrow("points", null, ContentValues().apply {
                put("session_id", p.sessionId); put("sequence", p.sequence)
                put("latitude", p.latitude); put("longitude", p.longitude)
                put("altitude_m", p.altitudeM); put("accuracy_m", p.accuracyM)
                put("recorded_at", p.recordedAt); put("distance_m", p.distanceM)
                put("altitude_valid", if (p.altitudeValid) 1 else 0) }) }
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
        return true
    }

    /**
     * Only SYNCED finished sessions go back to PENDING; sessions in any other sync state keep it.
     */
    @Synchronized fun queueHistoryMetadataSync() {
        writableDatabase.execSQL(
            "UPDATE sessions SET sync_status='PENDING' WHERE status='FINISHED' AND sync_status='SYNCED'")
    }

    /**
     * Optional timestamps and drift left null are omitted, so the insert stores NULL for them.
     */
    private fun values(session: TrainingSession) = ContentValues().apply {
        put("id", session.id); put("target_id", session.targetId)
        put("target_name", session.targetName)
        put("target_distance_km", session.targetDistanceKm)
        put("target_gain_m", session.targetGainM)
        put("target_loss_m", session.targetLossM)
        put("target_minutes", session.targetMinutes)
        put("started_at", session.startedAt)
        session.finishedAt?.let { put("finished_at", it) }
        session.lastResumedAt?.let { put("last_resumed_at", it) }
        put("active_elapsed_ms", session.activeElapsedMs)
        put("status", session.status.name); put("distance_m", session.distanceM)
        put("gain_m", session.elevationGainM); put("loss_m", session.elevationLossM)
        put("sync_status", session.syncStatus.name)
        put("mode", session.mode.name); put("experience", session.experience)
        put("max_elevation_m", session.maxElevationM)
        put("target_max_elevation_m", session.targetMaxElevationM)
        put("similarity_percent", session.similarityPercent)
        session.routeDriftM?.let { put("route_drift_m", it) }
    }

    private fun target(c: Cursor) = TrainingTarget(
        c.string("id"), c.string("name"), c.string("experience"),
        c.double("distance_km"), c.double("gain_m"), c.double("loss_m"),
        c.int("target_minutes"), c.int("version"), c.int("sort_order"),
        TrainingDifficulty.fromApi(c.string("difficulty")),
        c.nullableDouble("max_elevation_m"),
    )

    /**
     * The cursor must include point_count, otherwise getColumnIndexOrThrow throws; unknown status,
     * sync or mode text makes valueOf throw.
     */
    private fun session(c: Cursor) = TrainingSession(
        c.string("id"), c.string("target_id"), c.string("target_name"),
        c.double("target_distance_km"), c.double("target_gain_m"),
        c.double("target_loss_m"), c.int("target_minutes"),
        c.long("started_at"), c.nullableLong("finished_at"), c.nullableLong("last_resumed_at"),
        c.long("active_elapsed_ms"), SessionStatus.valueOf(c.string("status")),
        c.double("distance_m"), c.double("gain_m"), c.double("loss_m"),
        c.nullableDouble("route_drift_m"), SyncStatus.valueOf(c.string("sync_status")),
        c.int("point_count"), TrainingMode.valueOf(c.string("mode")),
        c.string("experience"), c.nullableDouble("max_elevation_m"),
        c.nullableDouble("target_max_elevation_m"),
        c.nullableLong("similarity_percent")?.toInt(),
    )

    /**
     * accuracy_m is stored as REAL and converted back to Float; altitude_valid is true only for
     * the value 1.
     */
    private fun point(c: Cursor) = TrackPoint(
        c.string("session_id"), c.int("sequence"), c.double("latitude"),
        c.double("longitude"), c.double("altitude_m"), c.double("accuracy_m").toFloat(),
        c.long("recorded_at"), c.nullableDouble("distance_m"), c.int("altitude_valid") == 1,
    )

    private fun routePoint(c: Cursor) = RoutePoint(
        c.string("route_id"), c.int("sequence"), c.double("latitude"), c.double("longitude"),
        c.nullableDouble("altitude_m"),
    )

    /**
     * A missing column throws IllegalArgumentException instead of reading index -1.
     */
    private fun Cursor.columnIndex(name: String): Int = getColumnIndexOrThrow(name)
    private fun Cursor.string(name: String): String = getString(columnIndex(name))
    private fun Cursor.int(name: String): Int = getInt(columnIndex(name))
    private fun Cursor.long(name: String): Long = getLong(columnIndex(name))
    private fun Cursor.double(name: String): Double = getDouble(columnIndex(name))
    /**
     * Returns null for SQL NULL instead of the 0 that getLong gives.
     */
    private fun Cursor.nullableLong(name: String): Long? =
        columnIndex(name).takeIf { !isNull(it) }?.let { getLong(it) }
    /**
     * Returns null for SQL NULL instead of the 0.0 that getDouble gives.
     */
    private fun Cursor.nullableDouble(name: String): Double? =
        columnIndex(name).takeIf { !isNull(it) }?.let { getDouble(it) }
}
