/*
 * Checks the pure rules in core against worked numbers: training progress, matching a free session
 * to the closest route, elevation calibration and filtering, when an auth session may train, share
 * note trimming and laying a route out by distance. calc leaves descent at 0 unless given, session
 * builds a finished, local, free session, and target names each route after its id.
 */
package mx.lanrilix.training.core

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    private fun calc(d: Double, td: Double, a: Double, ta: Double, dl: Double = 0.0, tdl: Double = 0.0) =
        TrainingProgressCalculator.calculate(d, td, a, ta, dl, tdl)

    private fun session(distM: Double, gain: Double, points: Int = 5, km: Double = 0.0, tGain: Double = 0.0) =
        TrainingSession("s", "", "", km, tGain, 0.0, 0, 0, null, null, 0, SessionStatus.FINISHED,
            distM, gain, 0.0, null, SyncStatus.LOCAL, points, TrainingMode.FREE)

    private fun target(id: String, km: Double, gain: Double) = TrainingTarget(id, id, "E", km, gain, 0.0, 60, 1)

    @Test fun progressIsTheMeanOfRequiredGoalsCappedUntilComplete() {
        // Distance 1 of 2 is 0.5 and ascent 100 of 100 is 1.0; their mean 0.75 gives 75 %, and
        // distance is the goal holding it back.
        calc(1.0, 2.0, 100.0, 100.0).run {
            assertEquals(0.75, scoreFraction, 1e-9); assertEquals(75, scorePercent)
            assertEquals(TrainingDimension.DISTANCE, limitingDimension); assertFalse(complete)
        }
        // 0.75 and 0.5 average 0.625, shown as 62, so the percent is floored, not rounded.
        calc(1.5, 2.0, 50.0, 100.0).run { assertEquals(62, scorePercent); assertEquals(TrainingDimension.ASCENT, limitingDimension) }
        assertEquals(50, calc(1.0, 2.0, 500.0, 0.0).scorePercent)
        assertEquals(50, calc(1.0, 2.0, 500.0, Double.NaN).scorePercent)
        assertEquals(0, calc(-1.0, 2.0, 0.0, 0.0).scorePercent)
        // Distance 3 of 2 is capped at 1.0, so the mean 0.9995 shows 99 and stays incomplete while
        // ascent is short.
        calc(3.0, 2.0, 99.9, 100.0).run {
            assertFalse(complete); assertEquals(99, scorePercent); assertEquals(TrainingDimension.ASCENT, limitingDimension)
        }
        // Descent does not decide completion: with 800 to descend and none done, the session is
        // still complete at 100 %.
        calc(2.0, 2.0, 100.0, 100.0, 0.0, 800.0).run {
            assertTrue(complete); assertEquals(100, scorePercent); assertNull(limitingDimension); assertEquals(0.0, descent.fraction, 0.0)
        }
        // No positive distance or ascent target leaves no required goal, so the score is 0
        // whatever the descent.
        calc(5.0, 0.0, 50.0, -1.0, 10.0, 100.0).run {
            assertFalse(complete); assertEquals(0, scorePercent); assertEquals(0.0, scoreFraction, 0.0); assertNull(limitingDimension)
        }
        assertTrue(TrainingProgressCalculator.calculate(session(2000.0, 0.0, km = 2.0)).complete)
        assertEquals(99, TrainingProgressCalculator.calculate(session(1999.0, 0.0, km = 2.0)).scorePercent)
    }

    @Test fun freeTrainingSimilarityAndClosestRoute() {
        with(FreeTraining) {
            assertEquals(0.8, similarity(8.0, 10.0), 1e-9)
            assertEquals(0.5, similarity(0.5, 0.0), 1e-9); assertEquals(0.0, similarity(-5.0, 5.0), 0.0)
            assertEquals(1.0, similarity(0.0, 0.0), 0.0)
            assertEquals(0.0, similarity(Double.NaN, 1.0), 0.0)
            assertEquals(0.0, similarity(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY), 0.0)

            val s = session(3000.0, 100.0)
            // b and a tie exactly, and a wins though listed last, so list order does not break the
            // tie.
            closest(s, listOf(target("c", 2.9, 100.0), target("b", 3.0, 100.0), target("a", 3.0, 100.0)))!!.run {
                assertEquals("a", this.target.id); assertEquals(100, percent); assertEquals(2, goals); assertEquals(1.0, score, 1e-9)
            }
            closest(s, listOf(target("small", 1.0, 40.0), target("big", 4.0, 120.0)))!!.run {
                assertEquals("big", this.target.id); assertEquals(79, percent)
            }
            assertEquals(1, closest(session(3000.0, 0.0), listOf(target("flat", 3.0, 0.0)))!!.goals)
            // Routes with zero or NaN distance, or negative or infinite ascent, are never
            // candidates.
            assertNull(closest(session(3000.0, 0.0), listOf(target("z", 0.0, 0.0), target("n", Double.NaN, 0.0),
                target("neg", 3.0, -0.1), target("inf", 3.0, Double.POSITIVE_INFINITY))))
            val one = listOf(target("a", 3.0, 100.0))
            // A session without points, or with zero or NaN distance, matches nothing, while a
            // single point 1 m long still does.
            assertNull(closest(session(3000.0, 100.0, points = 0), one))
            assertNull(closest(session(0.0, 100.0), one)); assertNull(closest(session(Double.NaN, 100.0), one))
            assertEquals("a", closest(session(1.0, 0.0, points = 1), one)!!.target.id)

            assertNull(elevationCompletion(null, 100.0)); assertNull(elevationCompletion(50.0, null))
            assertNull(elevationCompletion(Double.NaN, 100.0))
            assertEquals(100, elevationCompletion(100.0, 100.0)); assertEquals(99, elevationCompletion(99.99, 100.0))
            assertEquals(100, elevationCompletion(150.0, 100.0)); assertEquals(0, elevationCompletion(-10.0, 100.0))
            assertEquals(50, elevationCompletion(-0.5, 0.0)); assertEquals(83, elevationCompletion(-12.0, -10.0))
        }
    }

    /**
     * Seconds become millisecond timestamps, with 3 m accuracy unless given; the returned pair is
     * ascent then descent.
     */
    private fun ElevationTracker.at(alt: Double, s: Double, acc: Float? = 3f) = add(alt, acc, (s * 1000).toLong())
    /**
     * Five equal readings over 16 s meet the calibration rule, so the tracker starts ready at 100
     * m.
     */
    private fun calibrated() = ElevationTracker().apply { listOf(0, 4, 8, 12, 16).forEach { at(100.0, it.toDouble()) } }

    @Test fun elevationCalibrationNeedsFiveReadingsOverFifteenSecondsWithinThreeMetres() {
        ElevationTracker().run {
            listOf(0, 5, 10, 20).forEach { at(100.0, it.toDouble()) }; assertFalse(isReady)
            at(100.0, 21.0); assertTrue(isReady)
        }
        ElevationTracker().run {
            listOf(0.0, 3.5, 7.0, 10.5, 14.999).forEach { at(100.0, it) }; assertFalse(isReady)
            at(100.0, 15.0); assertTrue(isReady)
        }
        ElevationTracker().run {
            // A spread of exactly 3 m is accepted, and the calibrated altitude is the median 101,
            // not the mean 101.4.
            listOf(100.0, 103.0, 101.0, 103.0, 100.0).forEachIndexed { i, a -> at(a, i * 4.0) }
            assertTrue(isReady); assertEquals(101.0, altitudeM!!, 0.0)
        }
        ElevationTracker().run {
            listOf(100.0, 103.1, 100.0, 100.0, 100.0).forEachIndexed { i, a -> at(a, i * 4.0) }; assertFalse(isReady)
        }
        ElevationTracker().run {
            // The 95 m reading keeps the spread at 5 m until a fifth 100 m reading, at 25 s,
            // leaves it out.
            at(95.0, 0.0); listOf(6, 12, 18, 24).forEach { at(100.0, it.toDouble()) }; assertFalse(isReady)
            at(100.0, 25.0); assertTrue(isReady); assertEquals(100.0, altitudeM!!, 0.0)
        }
        ElevationTracker().run { beginMeasurement(); assertFalse(isReady); assertNull(altitudeM) }
    }

    @Test fun elevationChangesPassMedianAndDeadband() {
        calibrated().run {
            assertEquals(0.0 to 0.0, at(103.0, 17.0))
            assertEquals(0.0 to 0.0, at(103.0, 18.0))
            // Three readings at 103 m are needed before any ascent is reported, and then only 2.25
            // m of it.
            at(103.0, 19.0).run { assertEquals(2.25, first, 1e-9); assertEquals(0.0, second, 0.0) }
            assertEquals(0.0 to 0.0, at(99.0, 20.0)); assertEquals(0.0 to 0.0, at(99.0, 21.0))
            at(99.0, 22.0).run { assertEquals(0.0, first, 0.0); assertEquals(2.34375, second, 1e-9) }
            // A lone 106 m reading among 99 m ones is filtered out and does not reset calibration.
            assertEquals(0.0 to 0.0, at(106.0, 23.0)); assertEquals(0.0 to 0.0, at(99.0, 24.0)); assertTrue(isReady)
        }
        calibrated().run { at(104.0, 17.0); assertEquals(2.0 to 0.0, at(104.0, 18.0)) }
        calibrated().run {
            // The altitude already reads 101.5 before any change is reported, and beginMeasurement
            // drops that pending rise.
            at(103.0, 17.0); at(103.0, 18.0); assertEquals(101.5, altitudeM!!, 1e-9)
            beginMeasurement(); assertEquals(0.0 to 0.0, at(103.0, 19.0))
        }
    }

    @Test fun elevationResetsOnBadAccuracySpikesAndGapsAndIgnoresOldReadings() {
        // Accuracy of 15 m or none is accepted, while 15.5 m resets calibration.
        calibrated().run { at(100.0, 17.0, 15f); at(100.0, 18.0, null); assertTrue(isReady); at(100.0, 19.0, 15.5f); assertFalse(isReady); assertNull(altitudeM) }
        calibrated().run { at(100.0, 17.0, Float.NaN); assertFalse(isReady) }
        // 8.5 m back within 1 s counts as a spike, while 9.5 m over 4 s is accepted.
        calibrated().run { at(108.0, 17.0); assertTrue(isReady); at(99.5, 18.0); assertFalse(isReady) }
        calibrated().run { at(109.5, 20.0); assertTrue(isReady) }
        // A 30 s gap keeps calibration and 30.001 s resets it.
        calibrated().run { at(100.0, 46.0); assertTrue(isReady); add(100.0, 3f, 76_001L); assertFalse(isReady) }
        calibrated().run {
            // Readings timed at or before the last one are ignored and leave the altitude at 100
            // m.
            assertEquals(0.0 to 0.0, at(500.0, 10.0)); assertEquals(0.0 to 0.0, at(500.0, 16.0))
            assertTrue(isReady); assertEquals(100.0, altitudeM!!, 0.0)
            at(103.0, 17.0); assertTrue(isReady)
        }
    }

    @Test fun authCanTrainOnlyWhileActiveAndInsideBothDeadlines() {
        val now = Instant.parse("2025-03-01T12:00:00Z")
        val later = now.plusSeconds(1).toString()
        fun a(status: String = "active", exp: String? = null, off: String? = later) =
            AuthSession("u", "n", "l", "t", "https://x", status, exp, off).canTrain(now)
        assertTrue(a()); assertTrue(a(exp = later))
        assertFalse(a(status = "revoked"));
        // The offline deadline must be present, parseable and later than now, equal to now
        // failing; the expiry may be absent but, if given, must meet the same rule.
        assertFalse(a(off = null)); assertFalse(a(off = "mañana")); assertFalse(a(off = now.toString()))
        assertFalse(a(exp = now.toString())); assertFalse(a(exp = "nunca"))
    }

    @Test fun shareNoteCountsCodePointsAndFoldsLineBreaks() {
        // CR, LF and tab runs fold to single spaces, and the note keeps at most 65 characters.
        assertEquals("a b c", ShareNote.normalize("a\r\n\nb\tc"))
        val x65 = "x".repeat(65)
        assertEquals(x65, ShareNote.normalize(x65)); assertEquals(x65, ShareNote.normalize(x65 + "y"))
        assertEquals("x".repeat(64) + " ", ShareNote.normalize("x".repeat(64) + "\r\n"))
        val e = "\uD83D\uDE00"; val e65 = e.repeat(65)
        // A surrogate pair counts as one, so 65 of them fit and the 66th is cut.
        assertEquals(65, ShareNote.length(e65)); assertEquals(e65, ShareNote.normalize(e65 + e))
        // Truncation never splits the pair: 64 x and the pair make 65, and z is dropped.
        assertEquals("x".repeat(64) + e, ShareNote.normalize("x".repeat(64) + e + "z"))
    }

    @Test fun routeSimulationLaysDistancesAndClampsPositions() {
        fun p(i: Int, lon: Double, alt: Double?) = RoutePoint("r", i, 0.0, lon, alt)
        // seg is the arc for 0.01 degrees on a 6,371,000 m sphere, about 1112 m along the equator.
        val seg = 6_371_000.0 * Math.toRadians(0.01)
        val sim = RouteSimulation(listOf(p(0, 0.0, 10.0), p(1, 0.01, 20.0), p(2, 0.03, 30.0)))
        sim.distancesM.zip(listOf(0.0, seg, 3 * seg)).forEach { (a, b) -> assertEquals(b, a, 1e-3) }
        assertEquals(3 * seg, sim.totalM, 1e-3); assertTrue(sim.hasCompleteElevation)
        fun pos(m: Double) = sim.position(m)!!.let { it.segmentEnd to Math.round(it.fraction * 1000) / 1000.0 }
        // Negative and NaN distances clamp to the start of segment 1; half a seg is halfway along
        // it.
        assertEquals(1 to 0.0, pos(-5.0)); assertEquals(1 to 0.0, pos(Double.NaN)); assertEquals(1 to 0.5, pos(seg / 2))
        // A point's own distance stays at the end of the segment before it; 1.5 seg is 0.5 seg
        // into a 2 seg segment, giving 0.25; past the end clamps to fraction 1.
        assertEquals(1 to 1.0, pos(sim.distancesM[1])); assertEquals(2 to 0.25, pos(1.5 * seg)); assertEquals(2 to 1.0, pos(1e9))
        assertEquals(1 to 0.0, RouteSimulation(listOf(p(0, 0.0, 1.0), p(1, 0.0, 1.0), p(2, 0.01, 1.0))).position(0.0)!!.let { it.segmentEnd to it.fraction })
        assertFalse(RouteSimulation(listOf(p(0, 0.0, 10.0), p(1, 0.01, null))).hasCompleteElevation)
        assertFalse(RouteSimulation(listOf(p(0, 0.0, 10.0), p(1, 0.01, Double.NaN))).hasCompleteElevation)
        RouteSimulation(listOf(p(0, 0.0, 10.0))).run { assertFalse(hasCompleteElevation); assertNull(position(0.0)); assertEquals(listOf(0.0), distancesM) }
        RouteSimulation(emptyList()).run { assertEquals(0.0, totalM, 0.0); assertNull(position(1.0)) }
    }
}
