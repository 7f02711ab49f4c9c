/*
 * Checks TrainingDatabase rules on the app's own database under Robolectric. It covers upgrades
 * from hand-written older layouts, how finish treats preparing, timed and free sessions, and when
 * completion feedback is recorded and claimed. It also covers when history may be deleted and
 * restored. schema reads every table's columns so a fresh database and an upgraded one can be
 * compared as whole maps. oldDatabase writes the file at a chosen version, so opening
 * TrainingDatabase afterwards runs the upgrade from that version.
 */
package mx.lanrilix.training.data

import android.database.sqlite.SQLiteDatabase
import mx.lanrilix.training.TestSupport
import mx.lanrilix.training.core.SessionStatus
import mx.lanrilix.training.core.SyncStatus
import mx.lanrilix.training.core.TrackPoint
import mx.lanrilix.training.core.TrainingMode
import mx.lanrilix.training.core.TrainingTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrainingDatabaseRulesTest {
    private val app get() = TestSupport.app
    private val db get() = app.trainingDatabase
    /**
     * Loss is fixed at 10, minutes at 75 and version at 1. The name is "Ruta" plus the id, which
     * the free-session match later compares against.
     */
    private fun target(id: String, km: Double = 2.8, gain: Double = 310.0, exp: String = "EBC") =
        TrainingTarget(id, "Ruta $id", exp, km, gain, 10.0, 75, 1)
    /**
     * Latitude and altitude grow with seq, so each point differs, and recordedAt is 1000 plus seq.
     */
    private fun point(s: String, seq: Int) = TrackPoint(s, seq, 27.8 + seq * 1e-4, 86.7, 3440.0 + seq, 4f, 1_000L + seq)
    private val free = TrainingTarget("", "Entrenamiento libre", "", 0.0, 0.0, 0.0, 0, 1)

    private fun schema(d: SQLiteDatabase): Map<String, Set<String>> = d.rawQuery(
        "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'", null,
    ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }.associateWith { t ->
        d.rawQuery("PRAGMA table_info($t)", null).use { c ->
            buildSet { while (c.moveToNext()) add((1..5).joinToString(":") { c.getString(it) ?: "-" }) }
        }
    }

    /**
     * Creates vn_training.db with the tables of version v and writes one target t1. It adds two
     * finished SYNCED sessions: s1 on t1, and s2 on a target id that is not in targets. It also
     * writes three points for s1.
     */
    private fun oldDatabase(v: Int) {
        val file = app.getDatabasePath("vn_training.db").also { it.parentFile!!.mkdirs() }
        // In targets, sort_order appears from version 2, difficulty from 4 and
        // catalog_max_elevation_m from 8. In sessions, route_drift_m appears from 3.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { d ->
            d.execSQL("CREATE TABLE targets(id TEXT PRIMARY KEY, name TEXT NOT NULL, experience TEXT NOT NULL, distance_km REAL NOT NULL, " +
                "gain_m REAL NOT NULL, loss_m REAL NOT NULL, target_minutes INTEGER NOT NULL, version INTEGER NOT NULL" +
                (if (v >= 2) ", sort_order INTEGER NOT NULL DEFAULT 0" else "") +
                (if (v >= 4) ", difficulty TEXT NOT NULL DEFAULT 'media'" else "") +
                ", cached_at INTEGER NOT NULL" + (if (v >= 8) ", catalog_max_elevation_m REAL" else "") + ")")
            d.execSQL("CREATE TABLE sessions(id TEXT PRIMARY KEY, target_id TEXT NOT NULL, target_name TEXT NOT NULL, " +
                "target_distance_km REAL NOT NULL, target_gain_m REAL NOT NULL, target_loss_m REAL NOT NULL, target_minutes INTEGER NOT NULL, " +
                "started_at INTEGER NOT NULL, finished_at INTEGER, last_resumed_at INTEGER, active_elapsed_ms INTEGER NOT NULL DEFAULT 0, " +
                "status TEXT NOT NULL, distance_m REAL NOT NULL DEFAULT 0, gain_m REAL NOT NULL DEFAULT 0, loss_m REAL NOT NULL DEFAULT 0, " +
                "sync_status TEXT NOT NULL DEFAULT 'LOCAL', last_sync_error TEXT" + (if (v >= 3) ", route_drift_m REAL" else "") + ")")
            d.execSQL("CREATE TABLE points(session_id TEXT NOT NULL, sequence INTEGER NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, " +
                "altitude_m REAL NOT NULL, accuracy_m REAL NOT NULL, recorded_at INTEGER NOT NULL, PRIMARY KEY(session_id, sequence), " +
                "FOREIGN KEY(session_id) REFERENCES sessions(id) ON DELETE CASCADE)")
            // route_points exists from version 3, and its altitude_m column joins it from 5.
            if (v >= 3) d.execSQL("CREATE TABLE route_points(route_id TEXT NOT NULL, sequence INTEGER NOT NULL, latitude REAL NOT NULL, " +
                "longitude REAL NOT NULL" + (if (v >= 5) ", altitude_m REAL" else "") + ", PRIMARY KEY(route_id, sequence))")
            // The feedback table exists from version 6.
            if (v >= 6) d.execSQL("CREATE TABLE feedback(session_id TEXT PRIMARY KEY REFERENCES sessions(id) ON DELETE CASCADE, " +
                "kind TEXT NOT NULL, seen INTEGER NOT NULL DEFAULT 0, notified INTEGER NOT NULL DEFAULT 0)")
            // Version 7 adds these columns with ALTER TABLE, so they come last in their tables and
            // carry the defaults given here.
            if (v >= 7) listOf("sessions ADD COLUMN mode TEXT NOT NULL DEFAULT 'ROUTE'", "sessions ADD COLUMN experience TEXT NOT NULL DEFAULT ''",
                "sessions ADD COLUMN max_elevation_m REAL", "sessions ADD COLUMN target_max_elevation_m REAL",
                "sessions ADD COLUMN similarity_percent INTEGER", "points ADD COLUMN distance_m REAL",
                "points ADD COLUMN altitude_valid INTEGER NOT NULL DEFAULT 1").forEach { d.execSQL("ALTER TABLE $it") }
            // cached_at is 0, and sort_order and difficulty, where present, take their column
            // defaults.
            d.execSQL("INSERT INTO targets(id,name,experience,distance_km,gain_m,loss_m,target_minutes,version,cached_at) VALUES('t1','T','EBC',2.8,310,10,75,1,0)")
            // s1 starts at 0 and s2 at 1, and both finish at 10. No experience, mode or elevation
            // is written, so the upgrade must fill or default them.
            listOf("s1" to "t1", "s2" to "gone").forEachIndexed { i, (id, t) ->
                d.execSQL("INSERT INTO sessions(id,target_id,target_name,target_distance_km,target_gain_m,target_loss_m,target_minutes,started_at,finished_at,status,sync_status) " +
                    "VALUES('$id','$t','T',2.8,310,10,75,$i,10,'FINISHED','SYNCED')")
            }
            // Of these altitudes, 3050 is the highest, and it is the value a pre-7 upgrade is
            // expected to backfill as s1's maximum elevation.
            listOf(3000, 3050, 3020).forEachIndexed { i, alt ->
                d.execSQL("INSERT INTO points(session_id,sequence,latitude,longitude,altitude_m,accuracy_m,recorded_at) VALUES('s1',$i,27.8,86.7,$alt,4,$i)")
            }
            // SQLiteDatabase.getVersion reads user_version, so this is the version the upgrade
            // starts from.
            d.execSQL("PRAGMA user_version = $v")
        }
    }

    @Test fun upgradesFromEarlierVersionsReachTheFreshSchemaAndBackfill() {
        // The reference schema comes from a database created from nothing, and every upgraded
        // layout must match it exactly.
        val fresh = TrainingDatabase(app).let { try { schema(it.readableDatabase) } finally { it.close() } }
        assertTrue(fresh.keys.containsAll(listOf("targets", "sessions", "points", "route_points", "feedback", "deleted_history")))
        // Deleting the file first makes each upgrade start from that version's layout alone.
        for (v in listOf(1, 3, 6, 7, 8)) {
            app.deleteDatabase("vn_training.db"); oldDatabase(v)
            val upgraded = TrainingDatabase(app)
            try {
                assertEquals(9, upgraded.readableDatabase.version)
                assertEquals("from $v", fresh, schema(upgraded.readableDatabase))
                val s1 = upgraded.session("s1")!!; val s2 = upgraded.session("s2")!!
                assertEquals(TrainingMode.ROUTE, s1.mode); assertEquals(3, s1.pointCount)
                // Before version 7 there are no experience or maximum elevation columns, so they
                // must be backfilled. s1 takes EBC from its target, s2, whose target is missing,
                // gets the fallback text, and s1 gets 3050 from its points. From 7 on the columns
                // already exist with their defaults, so nothing is filled in.
                if (v < 7) {
                    assertEquals("EBC", s1.experience); assertEquals("Experiencia anterior", s2.experience)
                    assertEquals(3050.0, s1.maxElevationM!!, 0.0); assertNull(s2.maxElevationM)
                } else {
                    assertEquals("", s1.experience); assertNull(s1.maxElevationM)
                }
                // Points from any old version must read with altitudeValid true and no distance.
                assertTrue(upgraded.points("s1").all { it.altitudeValid && it.distanceM == null })
                upgraded.targets().single().run { assertEquals(0, sortOrder); assertNull(maxElevationM) }
                // deleteHistory must work on an upgraded database, and the deleted id must then be
                // unrestorable.
                assertTrue(upgraded.deleteHistory("s1")); assertFalse(upgraded.canRestore("s1"))
            } finally { upgraded.close() }
        }
    }

    @Test fun finishBanksTimeDropsUnstartedSessionsAndMatchesFreeOnes() {
        db.replaceTargets(listOf(target("r-b"), target("r-a", 5.0, 600.0, "Annapurna")))
        val prep = db.createSession(target("r-b"), preparing = true)
        // Finishing a preparing session returns null and leaves no trace: no session row, no
        // history entry and no feedback.
        assertNull(db.finish(prep.id)); assertNull(db.session(prep.id)); assertTrue(db.history().isEmpty()); assertNull(db.pendingFeedback())

        val s = db.createSession(target("r-b"))
        // This pretends 5 s were already banked and the session resumed 60 s ago. Finish should
        // add the running interval, about 65 s in all; the upper bound of 75 s leaves room for
        // test run time.
        db.writableDatabase.execSQL("UPDATE sessions SET active_elapsed_ms=5000, last_resumed_at=? WHERE id=?",
            arrayOf<Any>(System.currentTimeMillis() - 60_000, s.id))
        val done = db.finish(s.id)!!
        assertTrue(done.activeElapsedMs in 65_000L..75_000L)
        assertEquals(SessionStatus.FINISHED, done.status); assertEquals(SyncStatus.PENDING, done.syncStatus)
        assertNull(done.lastResumedAt); assertNotNull(done.finishedAt)
        // Finishing an already finished session returns the same session unchanged.
        assertEquals(done, db.finish(s.id))
        // Finish records "finished" feedback that stays pending until dismissed, but it leaves no
        // completion notification to claim.
        assertEquals(s.id, db.pendingFeedback()!!.id); assertFalse(db.claimCompletionNotification(s.id))
        assertEquals("finished", db.readableDatabase.rawQuery("SELECT kind FROM feedback WHERE session_id=?", arrayOf(s.id))
            .use { it.moveToFirst(); it.getString(0) })

        // A free session with 2800 m and 300 m of gain is expected to match r-b (2.8 km, 310 m)
        // rather than r-a (5 km, 600 m), at 98 percent. The target's fields are copied into the
        // session while its mode stays FREE.
        val f = db.createSession(free, mode = TrainingMode.FREE)
        db.appendPoint(point(f.id, 0), 2800.0, 300.0, 5.0)
        db.finish(f.id)!!.run {
            assertEquals("r-b", targetId); assertEquals("Ruta r-b", targetName); assertEquals("EBC", experience)
            assertEquals(2.8, targetDistanceKm, 0.0); assertEquals(310.0, targetGainM, 0.0)
            assertEquals(TrainingMode.FREE, mode); assertEquals(98, similarityPercent)
        }
        val empty = db.createSession(free, mode = TrainingMode.FREE)
        // With no points, a free session keeps its empty target and gets no similarity, yet still
        // finishes.
        db.finish(empty.id)!!.run { assertEquals("", targetId); assertNull(similarityPercent); assertEquals(SessionStatus.FINISHED, status) }
    }

    @Test fun completionFeedbackIsRecordedOnceAndClaimedOnce() {
        val s = db.createSession(target("r-b"))
        // Completion feedback appears only once gain reaches the target's 310 m: 309.9 is not
        // enough, 310.0 is.
        db.appendPoint(point(s.id, 0), 2800.0, 309.9, 0.0); assertNull(db.pendingFeedback())
        db.appendPoint(point(s.id, 1), 2800.0, 310.0, 0.0); assertEquals(s.id, db.pendingFeedback()!!.id)
        // The completion notification can be claimed once; further points do not make it claimable
        // again.
        assertTrue(db.claimCompletionNotification(s.id)); assertFalse(db.claimCompletionNotification(s.id))
        db.appendPoint(point(s.id, 2), 2900.0, 320.0, 0.0); assertFalse(db.claimCompletionNotification(s.id))
        db.dismissFeedback(s.id); assertNull(db.pendingFeedback())
        // Dismissed feedback is not brought back by more points, though finish records feedback
        // again.
        db.appendPoint(point(s.id, 3), 3000.0, 330.0, 0.0); assertNull(db.pendingFeedback())
        db.finish(s.id); assertEquals(s.id, db.pendingFeedback()!!.id); db.dismissFeedback(s.id)

        val f = db.createSession(target("r-b"), mode = TrainingMode.FREE)
        db.appendPoint(point(f.id, 0), 2800.0, 310.0, 0.0)
        // A FREE session records no completion feedback even when it reaches the target's gain.
        assertNull(db.pendingFeedback()); assertFalse(db.claimCompletionNotification(f.id))
    }

    @Test fun deleteAndRestoreRespectSyncAndHistory() {
        val s = db.createSession(target("r-b")).also { (0..1).forEach { i -> db.appendPoint(point(it.id, i), 100.0 * i, 0.0, 0.0) } }
        // A session that is not finished cannot be deleted.
        assertFalse(db.deleteHistory(s.id))
        val done = db.finish(s.id)!!; val points = db.points(s.id)
        // A session that still exists cannot be restored over itself.
        assertFalse(db.canRestore(s.id)); assertFalse(db.restoreActivity(done, points))
        // SYNCING blocks deletion. ERROR allows it, and the points are removed with the session.
        db.markSync(s.id, SyncStatus.SYNCING); assertFalse(db.deleteHistory(s.id)); assertNotNull(db.session(s.id))
        db.markSync(s.id, SyncStatus.ERROR); assertTrue(db.deleteHistory(s.id))
        assertNull(db.session(s.id)); assertTrue(db.points(s.id).isEmpty()); assertFalse(db.deleteHistory(s.id))
        // Once deleted, the id stays unrestorable even with its original session and points.
        assertFalse(db.canRestore(s.id)); assertFalse(db.restoreActivity(done, points))

        // A copy under a new id, with a stale lastResumedAt, counts as restorable.
        val copy = done.copy(id = "other", lastResumedAt = 5L); val copied = points.map { it.copy(sessionId = "other") }
        assertTrue(db.canRestore("other"))
        // A non-finished status, a point list with one point dropped, and points that belong to
        // another session are each rejected with IllegalArgumentException. None of them writes
        // anything.
        assertThrows(IllegalArgumentException::class.java) { db.restoreActivity(copy.copy(status = SessionStatus.PAUSED), copied) }
        assertThrows(IllegalArgumentException::class.java) { db.restoreActivity(copy, copied.dropLast(1)) }
        assertThrows(IllegalArgumentException::class.java) { db.restoreActivity(copy, points) }
        assertNull(db.session("other"))
        assertTrue(db.restoreActivity(copy, copied))
        // A valid restore clears lastResumedAt, marks the session SYNCED and stores the points
        // exactly as given.
        assertEquals(copy.copy(lastResumedAt = null, syncStatus = SyncStatus.SYNCED), db.session("other"))
        assertEquals(copied, db.points("other"))
    }
}
