package com.valvivio.novuto.core.data.telemetry

import com.valvivio.novuto.core.data.telemetry.RideGpsSampleFilter.Sample
import org.junit.Assert.assertEquals
import org.junit.Test

/** The ride track's GPS screening rules: jitter, impossible speed, and a poor first fix. */
class RideGpsSampleFilterTest {
    // 0.0001 degree of latitude is about 11.1 m.
    private fun at(northSteps: Double, seconds: Int) = Sample(30.0 + northSteps * 0.0001, 120.0, seconds * 1000L)

    @Test
    fun jitterIsDroppedAndTimeRunsFromTheLastAcceptedFix() {
        val origin = at(0.0, 0)
        val jitter = at(0.3, 1) // ~3 m
        // 22 m: 22 m/s if timed from the jitter sample's second, but 11 m/s from the origin.
        val next = at(2.0, 2)
        assertEquals(listOf(origin, next), RideGpsSampleFilter.filter(listOf(origin, jitter, next)))
    }

    @Test
    fun anImpossibleJumpFromTheOriginReanchorsTheTrack() {
        val poorFirst = at(0.0, 0)
        val real = at(20.0, 2) // ~222 m in 2 s
        val next = at(21.0, 4)
        assertEquals(listOf(real, next), RideGpsSampleFilter.filter(listOf(poorFirst, real, next)))
    }

    @Test
    fun laterOutliersAreDroppedWithoutMovingTheBaseline() {
        val a = at(0.0, 0)
        val b = at(1.0, 1)
        val outlier = at(30.0, 2) // ~322 m from b in 1 s
        val c = at(2.0, 3) // 11 m from b in 2 s
        val sameTime = at(3.0, 3) // no elapsed time: speed counts as 0, kept for its distance
        assertEquals(listOf(a, b, c, sameTime), RideGpsSampleFilter.filter(listOf(a, b, outlier, c, sameTime)))
    }
}
