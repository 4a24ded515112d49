/*
 * Checks the linear and integer interpolators: between two points the value lies on the line
 * joining them, and outside the x range it is the nearest end value.
 */
package interpolation

import org.junit.Assert.assertEquals
import org.junit.Test

class InterpolatorTest {
    private val points = arrayOf(Point(0f, 0f), Point(10f, 20f), Point(20f, 10f))

    @Test
    fun linearValuesAcrossSegmentsAndClampedOutside() {
        val interpolator = LinearInterpolator(points)
        // Back and forth, so each lookup starts from the segment the last one found.
        val xs = floatArrayOf(15f, 5f, -5f, 10f, 25f, 2.5f, 20f)
        // For example, x=15 lies between (10,20) and (20,10), giving 20 - 0.5 × 10 = 15; x=-5 and
        // x=25 take the end values 0 and 10.
        val expected = floatArrayOf(15f, 10f, 0f, 20f, 10f, 5f, 10f)
        xs.forEachIndexed { i, x -> assertEquals("x=$x", expected[i], interpolator.getValue(x) as Float, 1e-6f) }
    }

    @Test
    fun intValuesAreTruncated() {
        val interpolator = IntInterpolator(arrayOf(Point(0f, 1), Point(1f, 4), Point(2f, 0)))
        assertEquals(2, interpolator.getValue(0.5f))
        assertEquals(3, interpolator.getValue(1.25f))
        assertEquals(0, interpolator.getValue(9f))
    }
}
