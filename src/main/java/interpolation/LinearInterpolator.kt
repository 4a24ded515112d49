/*
 * Float variant that returns y1 plus k times the difference to y2.
 */
package interpolation

open class LinearInterpolator(input: Array<Point>) : Interpolator(input) {
    override fun interpolate(k: Float, y1: Any, y2: Any) = (y1 as Float) + ((y2 as Float) - y1) * k
}
